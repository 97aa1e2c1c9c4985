// Stand-in for the device's SIP stack (android.net.sip is not in Robolectric's android-all),
// written for this project. Only the members the app uses are present.
package android.net.sip;

/** Receives the outcome of registering a profile with the SIP server. */
public interface SipRegistrationListener {
    void onRegistering(String localProfileUri);

    /** expiryTime is in seconds; 0 reports that the profile has been unregistered. */
    void onRegistrationDone(String localProfileUri, long expiryTime);

    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
