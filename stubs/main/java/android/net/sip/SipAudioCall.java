// Stand-in for the device's SIP stack (android.net.sip is not in Robolectric's android-all),
// written for this project. Only the members the app uses are present.
package android.net.sip;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A voice call made by SipManager.makeAudioCall or taken by SipManager.takeAudioCall.
 *
 * <p>State changes take effect when the method returns (isInCall() is true right after
 * answerCall(), isOnHold() right after holdCall()); the listener hears about them afterwards on
 * the stand-in's SIP thread, one event at a time, in order. An outgoing call reports onCalling at
 * once, onRingingBack after 200 ms and onCallEstablished 600 ms later, unless it was ended first.
 * There is no media: startAudio() does nothing.
 */
public class SipAudioCall {
    /** The stand-in's SIP thread, shared by all calls; a daemon, so it never keeps the JVM up. */
    private static final ScheduledExecutorService SIP_THREAD =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "SipStandIn");
                    t.setDaemon(true);
                    return t;
                }
            });

    private static final long RING_BACK_DELAY_MS = 200;
    private static final long ANSWER_DELAY_MS = 600;

    // getState() values, those of the platform's SipSession.State constants.
    private static final int READY_TO_CALL = 0;
    private static final int INCOMING_CALL = 3;
    private static final int OUTGOING_CALL = 5;
    private static final int OUTGOING_CALL_RING_BACK = 6;
    private static final int IN_CALL = 8;
    private static final int NOT_DEFINED = 101;

    private final Context context;
    private final SipProfile peer;
    private final Listener listener;
    private int state = READY_TO_CALL;
    private boolean onHold;
    private boolean muted;
    /** The last DTMF code sent, -1 before any. */
    private int lastDtmf = -1;

    /**
     * The platform class has a public constructor that takes the local profile, and it sets its
     * listener through setListener. This one is package-private, takes the peer instead, and keeps
     * the same listener for the whole call.
     */
    SipAudioCall(Context context, SipProfile peer, Listener listener) {
        this.context = context;
        this.peer = peer;
        this.listener = listener;
    }

    /** Outgoing call: calling, ringing back, then answered by the peer. */
    synchronized void dial() {
        state = OUTGOING_CALL;
        report(0, OUTGOING_CALL, -1, new Event() {
            public void tell(Listener l) { l.onCalling(SipAudioCall.this); }
        });
        report(RING_BACK_DELAY_MS, OUTGOING_CALL, OUTGOING_CALL_RING_BACK, new Event() {
            public void tell(Listener l) { l.onRingingBack(SipAudioCall.this); }
        });
        report(RING_BACK_DELAY_MS + ANSWER_DELAY_MS, OUTGOING_CALL_RING_BACK, IN_CALL, new Event() {
            public void tell(Listener l) { l.onCallEstablished(SipAudioCall.this); }
        });
    }

    /** Incoming call: rings until answered or ended. */
    synchronized void ring() {
        state = INCOMING_CALL;
        report(0, INCOMING_CALL, -1, new Event() {
            public void tell(Listener l) { l.onRinging(SipAudioCall.this, peer); }
        });
    }

    /** Answers a ringing incoming call; the timeout is not used. */
    public synchronized void answerCall(int timeout) throws SipException {
        if (state != INCOMING_CALL) throw new SipException("No incoming call to answer");
        state = IN_CALL;
        report(0, IN_CALL, -1, new Event() {
            public void tell(Listener l) { l.onCallEstablished(SipAudioCall.this); }
        });
    }

    /** Ends the call, or cancels or declines it; does nothing once the call is over. */
    public synchronized void endCall() throws SipException {
        if (state == READY_TO_CALL || state == NOT_DEFINED) return;
        state = READY_TO_CALL;
        onHold = false;
        report(0, -1, -1, new Event() {
            public void tell(Listener l) { l.onCallEnded(SipAudioCall.this); }
        });
    }

    /** The timeout is not used. */
    public synchronized void holdCall(int timeout) throws SipException {
        if (state != IN_CALL) throw new SipException("Not in a call");
        onHold = true;
        report(0, IN_CALL, -1, new Event() {
            public void tell(Listener l) { l.onCallHeld(SipAudioCall.this); }
        });
    }

    /** Resumes a held call; the timeout is not used. */
    public synchronized void continueCall(int timeout) throws SipException {
        if (state != IN_CALL) throw new SipException("Not in a call");
        onHold = false;
        report(0, IN_CALL, -1, new Event() {
            public void tell(Listener l) { l.onCallEstablished(SipAudioCall.this); }
        });
    }

    public synchronized boolean isInCall() {
        return state == IN_CALL;
    }

    public synchronized boolean isOnHold() {
        return onHold;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized void toggleMute() {
        // Only flips the flag. The platform call also mutes the microphone of its audio group, and
        // this class has no audio group to mute.
        muted = !muted;
    }

    /** Routes audio to the loudspeaker or back, through the AudioManager. */
    public void setSpeakerMode(boolean speakerMode) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(speakerMode);
    }

    /** Codes: 0-9 digits, 10 '*', 11 '#', 12-15 'A'-'D'. Only recorded. */
    public synchronized void sendDtmf(int code) {
        lastDtmf = code;
    }

    /** There is no media path in the stand-in. */
    public void startAudio() {
    }

    /**
     * Releases the call. A call still in progress is dropped without onCallEnded; events already
     * reported (such as an onCallEnded from endCall()) are still delivered.
     */
    public synchronized void close() {
        state = NOT_DEFINED;
        onHold = false;
    }

    public synchronized int getState() {
        return state;
    }

    public SipProfile getPeerProfile() {
        return peer;
    }

    private interface Event {
        void tell(Listener l);
    }

    /**
     * Delivers the event on the SIP thread after delayMs. If requiredState is not -1, the event
     * is dropped unless the call is then in that state; if newState is not -1, the call moves to
     * it before the listener hears the event.
     */
    private void report(long delayMs, final int requiredState, final int newState, final Event event) {
        SIP_THREAD.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (SipAudioCall.this) {
                    if (requiredState != -1 && state != requiredState) return;
                    if (newState != -1) state = newState;
                }
                if (listener == null) return;
                try {
                    event.tell(listener);
                } catch (RuntimeException ex) {
                    // Keeps the SIP thread alive; the failure shows in the log.
                    Log.e("SipAudioCall", "Listener failed", ex);
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Call events. Every callback except onChanged and onError calls onChanged by default;
     * onChanged and onError do nothing by default.
     */
    public static class Listener {
        public void onReadyToCall(SipAudioCall call) {
            onChanged(call);
        }

        public void onCalling(SipAudioCall call) {
            onChanged(call);
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
            onChanged(call);
        }

        public void onRingingBack(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallEstablished(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallEnded(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallBusy(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallHeld(SipAudioCall call) {
            onChanged(call);
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }

        public void onChanged(SipAudioCall call) {
        }
    }
}
