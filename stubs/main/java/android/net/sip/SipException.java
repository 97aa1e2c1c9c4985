// Stand-in for the device's SIP stack (android.net.sip is not in Robolectric's android-all),
// written for this project. Only the members the app uses are present.
package android.net.sip;

/** Thrown by the SIP stand-in when a request cannot be carried out. */
public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }
}
