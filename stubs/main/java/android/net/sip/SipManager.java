// Stand-in for the device's SIP stack (android.net.sip is not in Robolectric's android-all),
// written for this project. Only the members the app uses are present.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Plays the device's SIP stack and a SIP server that accepts every profile.
 *
 * <p>Registration is reported synchronously: open(), register() and unregister() call the
 * listener on the calling thread before they return, so isRegistered() is already true when
 * open() returns. Call events are reported on a background thread (see SipAudioCall).
 *
 * <p>Incoming call: the stand-in has no network, so a test rings the opened profile with
 * ring(callId, callerUri), which sends the PendingIntent given to open() with a fill-in intent
 * carrying EXTRA_CALL_ID and EXTRA_CALLER_URI, as the platform's SIP service does.
 * takeAudioCall(intent, listener) then returns a ringing call from that caller to the opened
 * profile.
 */
public class SipManager {
    /** Extra of the incoming-call intent holding the call's id (a String). */
    public static final String EXTRA_CALL_ID = "android:sipCallID";
    /**
     * Stand-in only, not part of the platform API: extra of the incoming-call intent holding the
     * caller's SIP URI (a String, "sip:user@domain" or "user@domain").
     */
    public static final String EXTRA_CALLER_URI = "android:sipCallerUri";

    /** Expiry, in seconds, of the registration that open() makes. */
    private static final int OPEN_EXPIRY_SECONDS = 3600;

    private final Context context;
    /** The manager that opened a profile last, which ring() calls through. */
    private static SipManager lastOpener;
    /** The incoming-call PendingIntents of the opened profiles by URI, in the order they were opened. */
    private final Map<String, PendingIntent> opened = new LinkedHashMap<>();
    /** URIs of the opened profiles that are registered. */
    private final Set<String> registered = new HashSet<>();

    private SipManager(Context context) {
        this.context = context;
    }

    /** Returns null when the device has no SIP API, as the platform does. */
    public static SipManager newInstance(Context context) {
        return isApiSupported(context) ? new SipManager(context) : null;
    }

    public static boolean isApiSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP);
    }

    public static boolean isVoipSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP_VOIP)
                && isApiSupported(context);
    }

    /**
     * Opens the profile and registers it, reporting onRegistering and then
     * onRegistrationDone(uri, 3600) before returning. Opening an open profile registers it again.
     */
    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
                     SipRegistrationListener listener) throws SipException {
        synchronized (this) {
            opened.put(localProfile.getUriString(), incomingCallPendingIntent);
        }
        lastOpener = this;
        register(localProfile, OPEN_EXPIRY_SECONDS, listener);
    }

    /**
     * Stand-in only, not part of the platform API: the SIP network rings the profile opened last
     * with a call from callerUri ("sip:user@domain" or "user@domain"). As the platform's SIP
     * service does, it sends the PendingIntent given to open() with a fill-in intent carrying
     * EXTRA_CALL_ID and EXTRA_CALLER_URI.
     */
    public static void ring(String callId, String callerUri) throws SipException {
        SipManager manager = lastOpener;
        PendingIntent incoming = null;
        if (manager != null) {
            synchronized (manager) {
                for (PendingIntent p : manager.opened.values()) incoming = p;
            }
        }
        if (incoming == null) throw new SipException("No SIP profile is open");
        try {
            incoming.send(manager.context, 0, new Intent()
                    .putExtra(EXTRA_CALL_ID, callId).putExtra(EXTRA_CALLER_URI, callerUri));
        } catch (PendingIntent.CanceledException ex) {
            throw new SipException("The incoming-call PendingIntent was cancelled");
        }
    }

    public synchronized boolean isOpened(String localProfileUri) throws SipException {
        return opened.containsKey(localProfileUri);
    }

    public synchronized boolean isRegistered(String localProfileUri) throws SipException {
        return registered.contains(localProfileUri);
    }

    /** Unregisters and closes the profile. No listener is called. */
    public synchronized void close(String localProfileUri) throws SipException {
        registered.remove(localProfileUri);
        opened.remove(localProfileUri);
    }

    /** The profile must be open. Reports onRegistering, then onRegistrationDone(uri, expiryTime). */
    public void register(SipProfile localProfile, int expiryTime, SipRegistrationListener listener)
            throws SipException {
        String uri = localProfile.getUriString();
        requireOpened(uri);
        if (listener != null) listener.onRegistering(uri);
        synchronized (this) {
            // The listener may have closed the profile meanwhile.
            if (opened.containsKey(uri)) registered.add(uri);
        }
        if (listener != null) listener.onRegistrationDone(uri, expiryTime);
    }

    /**
     * The profile must be open. Reports onRegistering, then onRegistrationDone(uri, 0): the
     * de-registration is a registration with expiry 0.
     */
    public void unregister(SipProfile localProfile, SipRegistrationListener listener)
            throws SipException {
        String uri = localProfile.getUriString();
        requireOpened(uri);
        if (listener != null) listener.onRegistering(uri);
        synchronized (this) {
            registered.remove(uri);
        }
        if (listener != null) listener.onRegistrationDone(uri, 0);
    }

    /**
     * Calls peerProfileUri ("sip:user@domain" or "user@domain") from the open profile
     * localProfileUri. The peer always answers: the call reports onCalling, onRingingBack and
     * onCallEstablished. The timeout is not used.
     */
    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
                                      SipAudioCall.Listener listener, int timeout)
            throws SipException {
        requireOpened(localProfileUri);
        SipAudioCall call = new SipAudioCall(context, parsePeer(peerProfileUri), listener);
        call.dial();
        return call;
    }

    /**
     * Takes the incoming call described by the intent (extras EXTRA_CALL_ID and EXTRA_CALLER_URI,
     * see the class comment) for the first opened profile. The call reports onRinging.
     */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener)
            throws SipException {
        String callId = incomingCallIntent == null ? null
                : incomingCallIntent.getStringExtra(EXTRA_CALL_ID);
        String callerUri = incomingCallIntent == null ? null
                : incomingCallIntent.getStringExtra(EXTRA_CALLER_URI);
        if (callId == null || callId.isEmpty() || callerUri == null) {
            throw new SipException("Not an incoming call intent");
        }
        synchronized (this) {
            if (opened.isEmpty()) throw new SipException("No SIP profile is open");
        }
        // Any non-empty call id is accepted and not looked up, unlike the platform, which finds
        // the pending session by that id.
        SipAudioCall call = new SipAudioCall(context, parsePeer(callerUri), listener);
        call.ring();
        return call;
    }

    private synchronized void requireOpened(String localProfileUri) throws SipException {
        if (!opened.containsKey(localProfileUri)) {
            throw new SipException("SIP profile is not open: " + localProfileUri);
        }
    }

    private static SipProfile parsePeer(String uri) throws SipException {
        try {
            return SipProfile.fromUri(uri);
        } catch (ParseException ex) {
            throw new SipException("Invalid SIP URI: " + uri);
        }
    }
}
