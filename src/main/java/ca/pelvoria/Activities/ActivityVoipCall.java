/*
 * Runs one SIP audio call screen that either places an outgoing call or answers an incoming one,
 * chosen by the launch intent's action ("Receive" means incoming, anything else means dialling).
 * onCreate binds views and listeners, checks the VoIP dialer permission, and InitializeCall checks
 * that VoIP is ready before branching to startCall or receiveCall. Both hand audioCallListener to
 * VoipManager. The listener callbacks drive the status text, tones, audio mode and a
 * once-per-second call timer, and post their UI work through runOnUiThread on _instance. stopCall
 * is the shared teardown, reached from the buttons, the back key, listener end, busy and error
 * callbacks, and onStop, and it closes the screen after one second.
 */
package ca.pelvoria.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipProfile;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;

import ca.pelvoria.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.VoipManager;
import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.ToneManager;
import evviVel.Utilities.Utils;
import evviVel.Utilities.WakeLocker;
import evviVel.Utilities.ViewUtils;

public class ActivityVoipCall extends AppCompatActivity {
    /**
     * Tag prefix passed to Logging and used as the caller tag for permission requests.
     */
    private static final String ModuleName = "ActivityVoipCall";

    /**
     * Set in InitializeCall before either startCall or receiveCall runs, which both depend on it.
     */
    private VoipManager mVoipManager = null;
    /**
     * The single call this screen controls. It is null until startCall or receiveCall gets one,
     * and stays null if that attempt throws. Every touch handler and hardware-key branch checks it
     * before use.
     */
    private SipAudioCall sipAudioCall = null;
    /**
     * Set in onStart and cleared in onStop, so FinishActivity can only reach an activity that is
     * currently started.
     */
    private static ActivityVoipCall ActivityInstance;

    /**
     * Set to this in onCreate; the target of runOnUiThread and finish for code running on listener
     * and timer threads.
     */
    private ActivityVoipCall _instance = null;
    /**
     * Default ringtone played only for incoming calls; stopTones stops it on answer, decline,
     * establishment, end or error.
     */
    private Ringtone ringTone = null;
    /**
     * Launch intent. Its action picks receive or dial; for dialling its "PhoneNo" extra is the
     * number, and for receiving the whole intent goes to receiveAudioCall.
     */
    private Intent receivedIntent;
    /**
     * Non-null only between StartCallTimer and stopCall; that null check lets StartCallTimer
     * create at most one timer per activity.
     */
    private Timer callTimer = null;
    /**
     * Set once when the call is established; elapsed time is measured from it, hold time included.
     */
    private Date callStartTime = null;
    /**
     * Local record of the speaker toggle. stopCall resets it to false, and the speaker handler
     * reads it to decide which way to switch.
     */
    private boolean isSpeakerOn = false;
    /**
     * True only after onRingingBack and until any other listener callback, which all reset it.
     * This lets the speaker toggle act on the local ringback tone before the call connects.
     */
    private boolean isRingingBack = false;

    TextView lbl_PhoneNo, lbl_Status;
    TextView lbl_keypad, lbl_hold, lbl_mute, lbl_speaker;
    Button btn_Answer, btn_Decline, btn_CallEnd, btn_HideKeypad;
    LinearLayout ll_mute, ll_hold, ll_keypad, ll_speaker;
    AudioManager mAudioManager;

    /**
     * Switches between the call controls and the keypad. Both the keypad button and the hide
     * button advance it with showNext, and the hide button's visibility follows which child is
     * shown.
     */
    ViewAnimator ll_Control;

    /**
     * Builds the screen, then either starts call setup at once when the VoIP permission is held or
     * asks for it. _instance is assigned first because every later UI post and finish goes through
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_voip_call);
        _instance = this;
        FireBase_Analytics.setScreen(this, "VoipCall", getClass().getSimpleName());

        lbl_PhoneNo = (TextView)findViewById(R.id.lbl_PhoneNo);
        lbl_Status = (TextView)findViewById(R.id.lbl_Status);

        btn_Answer = (Button)findViewById(R.id.btn_Answer);
        btn_Decline = (Button)findViewById(R.id.btn_Decline);
        btn_CallEnd = (Button)findViewById(R.id.btn_CallEnd);
        btn_HideKeypad = (Button)findViewById(R.id.btn_HideKeypad);

        lbl_mute = (TextView)findViewById(R.id.lbl_mute);
        lbl_keypad = (TextView)findViewById(R.id.lbl_keypad);
        lbl_speaker = (TextView)findViewById(R.id.lbl_speaker);
        lbl_hold = (TextView)findViewById(R.id.lbl_hold);

        ll_Control = (ViewAnimator)findViewById(R.id.ll_Control);

        ll_mute = (LinearLayout)findViewById(R.id.ll_mute);
        ll_keypad = (LinearLayout)findViewById(R.id.ll_keypad);
        ll_speaker = (LinearLayout)findViewById(R.id.ll_speaker);
        ll_hold = (LinearLayout)findViewById(R.id.ll_hold);

        ViewUtils.setBackgroundTint(btn_CallEnd, ViewUtils.getResourceColor(android.R.color.holo_red_dark));
        ViewUtils.setBackgroundTint(btn_Answer, Color.rgb(25, 175, 25));
        ViewUtils.setBackgroundTint(btn_HideKeypad, ViewUtils.getResourceColor(android.R.color.holo_blue_dark));
        ViewUtils.setBackgroundTint(btn_Decline, ViewUtils.getResourceColor(android.R.color.holo_red_dark));

        btn_Answer.setText(Lang.VOIPCALL_BTN_ANSWER);
        btn_Decline.setText(Lang.VOIPCALL_BTN_DECLINE);
        btn_CallEnd.setText(Lang.VOIPCALL_BTN_CALL_END);
        btn_HideKeypad.setText(Lang.VOIPCALL_BTN_HIDE);

        lbl_mute.setText(Lang.VOIPCALL_BTN_MUTE);
        lbl_keypad.setText(Lang.VOIPCALL_BTN_KEYPAD);
        lbl_speaker.setText(Lang.VOIPCALL_BTN_SPEAKER);
        lbl_hold.setText(Lang.VOIPCALL_BTN_HOLD);

        // Read before InitializeCall, which needs the action and extras to pick a path.
        receivedIntent = getIntent();
        setListeners();

        // Must be set before any call path runs, because receiveCall and the listener callbacks
        // switch audio modes through it.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setListeners();

        // Stays visible until receiveCall or a listener callback replaces it through
        // showCallStatus.
        lbl_Status.setText(Lang.VOIPCALL_INITIALIZING_VOIP);
        if (AppPermissions.hasPermissions(AppPermissions.PermissionContext.DIALER_CALL_VOIP)) {
            InitializeCall();
        } else {
            AppPermissions.PermissionState PermissionStatus =
                AppPermissions.getPermission(this, AppPermissions.PermissionContext.DIALER_CALL_VOIP,  ModuleName + ".onCreate");
            // The home activity's dialer is loaded only when the permission request was not issued
            // (state other than REQUESTED). This screen is not finished on that path.
            if (PermissionStatus != AppPermissions.PermissionState.REQUESTED) {
                ((ActivityHome) ActivityHome._instance).LoadDialer();
            }
        }
    }

    /**
     * Hands the result to AppPermissions; this class does not call InitializeCall here.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        AppPermissions.processPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Passes 5000L to WaitForRegistration, then asks isVoipReady(true). When ready, action
     * "Receive" goes to receiveCall and any other action to startCall. When not ready it shows a
     * toast and finishes. Without the permission it only requests it again.
     */
    protected void InitializeCall() {
        mVoipManager = VoipManager.getInstance();
        if (AppPermissions.hasPermissions(AppPermissions.PermissionContext.DIALER_CALL_VOIP)) {
            mVoipManager.WaitForRegistration(5000L);
            if (mVoipManager.isVoipReady(true)) {
                Logging.logInfo(ModuleName, "Call Action: " + receivedIntent.getAction());
                if (receivedIntent.getAction().equals("Receive")) {
                    receiveCall();
                } else {
                    startCall();
                }
            } else {
                Utils.showToast(Lang.VOIP_COULDNT_INITIALIZE);
                finish();
            }
        } else {
            AppPermissions.getPermission(this, AppPermissions.PermissionContext.DIALER_CALL_VOIP,  ModuleName + ".InitializeCall");
        }
    }

    /**
     * Publishes this activity to the static slot so FinishActivity can reach it while the screen
     * is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        ActivityInstance = _instance;
    }

    /**
     * Leaving the started state always runs the full teardown, so moving this screen to the
     * background ends the call and releases the wake lock.
     */
    @Override
    protected void onStop() {
        super.onStop();
        ActivityInstance = null;
        stopCall();
        WakeLocker.release();
    }

    /**
     * Copies the static into a local before the null check, so a concurrent onStop clearing the
     * field cannot null it between the check and finish.
     */
    public static void FinishActivity() {
        ActivityVoipCall activity = ActivityInstance;
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Maps hardware keys to the on-screen answer and end buttons by calling their click handlers,
     * so key and touch paths share one code path. Keys outside the five listed fall through to
     * default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logging.logDebug("ActivityVoipCall.KeyDebug.onKeyUp", "Key Pressed    Code:" + keyCode + "   Flag:" + event.getFlags());

        // Canceled key events are not treated as presses and get default handling.
        if (event.isCanceled())
            return super.onKeyUp(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_CALL ||
                keyCode == KeyEvent.KEYCODE_ENDCALL) {

            // A hardware key answers only while ringing (audio mode MODE_RINGTONE, set in
            // receiveCall) and not yet in a call. The end-call key never answers. Once in a call,
            // only the end-call or headset-hook key hangs up. Volume keys are consumed here either
            // way, so they do not change the volume during this screen. Before a call object
            // exists (still initializing, or dialling failed) the keys do nothing.
            if (sipAudioCall != null && mAudioManager.getMode() == AudioManager.MODE_RINGTONE &&
                    !sipAudioCall.isInCall() &&
                    keyCode != KeyEvent.KEYCODE_ENDCALL) {
                Logging.logDebug(ModuleName + ".onKeyUp", "Picking up the call");
                btn_Answer.callOnClick();
            } else if (sipAudioCall != null && sipAudioCall.isInCall() &&
                    (keyCode == KeyEvent.KEYCODE_ENDCALL ||
                            keyCode == KeyEvent.KEYCODE_HEADSETHOOK)) {
                Logging.logDebug(ModuleName + ".onKeyUp", "Disconnecting call");
                btn_CallEnd.callOnClick();
            } else {
                Logging.logDebug(ModuleName + ".onKeyUp", "Other key Pressed:" + keyCode);
            }
            // All five listed keys are consumed here even when no branch acted.
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Attaches the shared touchListener to the keypad digits and to the mute, speaker and hold
     * controls. It also sets click listeners for the keypad, hide, end, answer and decline
     * buttons. Every id must exist in frag_voip_call, because findViewById's result is used
     * without a null check.
     */
    protected void setListeners() {
        int[] viewIds = {
                R.id.ll_tone_0,R.id.ll_tone_1, R.id.ll_tone_2, R.id.ll_tone_3,
                R.id.ll_tone_4, R.id.ll_tone_5, R.id.ll_tone_6, R.id.ll_tone_7,
                R.id.ll_tone_8, R.id.ll_tone_9, R.id.ll_tone_9, R.id.ll_tone_star,
                R.id.ll_tone_pound, R.id.ll_mute, R.id.ll_speaker, R.id.ll_hold
        };

        for (int viewId : viewIds) {
            View view = findViewById(viewId);
            view.setOnTouchListener(touchListener);
        }

        // Flips the animator to the keypad and shows the hide button that flips it back.
        ll_keypad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logging.logInfo(ModuleName, "Keypad opened");
                ll_Control.showNext();
                btn_HideKeypad.setVisibility(View.VISIBLE);
            }
        });

        btn_HideKeypad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ll_Control.showNext();
                btn_HideKeypad.setVisibility(View.GONE);
            }
        });

        // Shows the end status and runs stopCall, which schedules the close, then asks the call to
        // end. A SipException is only logged.
        btn_CallEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCallStatus("Call Ended");
                stopCall();
                try {
                    sipAudioCall.endCall();
                } catch (SipException ex) {
                    Logging.logError(ModuleName + ".btn_CallEnd.onClick", ex);
                }
            }
        });

        // Silences the ringtone, then answers with a 30-second timeout. The buttons swap to the
        // single end button only if answerCall does not throw. Call audio is started later, in
        // onCallEstablished.
        btn_Answer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logging.logInfo(ModuleName + ".btn_Answer.OnClick", "Picking call.");
                stopTones();
                try {
                    sipAudioCall.answerCall(30);
                    btn_Answer.setVisibility(View.GONE);
                    btn_Decline.setVisibility(View.GONE);
                    btn_CallEnd.setVisibility(View.VISIBLE);
                } catch (SipException ex) {
                    Logging.logError(ModuleName + ".btn_Answer.OnClick", ex);
                }
            }
        });

        // Ends the incoming call without answering, then runs the shared teardown, which closes
        // the screen after one second whether or not endCall threw.
        btn_Decline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logging.logInfo(ModuleName + ".btn_Decline.OnClick", "Call Declined!");
                showCallStatus("Call Declined");
                stopTones();
                try {
                    sipAudioCall.endCall();
                } catch (SipException ex) {
                    Logging.logError(ModuleName + ".btn_Decline.OnClick", ex);
                }
                stopCall();
            }
        });
    }

    /**
     * Sends the code only while connected, and plays a short local tone with the same code as
     * feedback. Presses before connection or during setup are silently ignored, and any exception
     * is logged. It returns false on every path, so the touch handler reports the event
     * unconsumed.
     */
    private Boolean sendVoipDtmf(int code) {
        try {
            if (sipAudioCall.isInCall()) {
                sipAudioCall.sendDtmf(code);
                ToneManager.playTone(code, 1, 0, 100);
            }
        } catch (Exception ex) {
            Logging.logError("SipCallActivity.sendVoipDtmf", ex);
        }
        return false;
    }

    /**
     * Acts only on ACTION_DOWN, so each press fires once, and ignores every control until a call
     * object exists. Every branch returns false.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            } else {
                if (sipAudioCall == null) {
                    return false;
                } else {
                    switch (v.getId()) {
                        // DTMF codes: digits as is, 10 for star, 11 for pound
                        case R.id.ll_tone_0: return sendVoipDtmf(0);
                        case R.id.ll_tone_1: return sendVoipDtmf(1);
                        case R.id.ll_tone_2: return sendVoipDtmf(2);
                        case R.id.ll_tone_3: return sendVoipDtmf(3);
                        case R.id.ll_tone_4: return sendVoipDtmf(4);
                        case R.id.ll_tone_5: return sendVoipDtmf(5);
                        case R.id.ll_tone_6: return sendVoipDtmf(6);
                        case R.id.ll_tone_7: return sendVoipDtmf(7);
                        case R.id.ll_tone_8: return sendVoipDtmf(8);
                        case R.id.ll_tone_9: return sendVoipDtmf(9);
                        case R.id.ll_tone_star: return sendVoipDtmf(10);
                        case R.id.ll_tone_pound: return sendVoipDtmf(11);
                        case R.id.ll_speaker:

                            try {
                                // While still ringing back, before the call is connected, the
                                // speaker toggle switches the locally played ringback tone
                                // between speaker and earpiece instead of changing the call's
                                // audio route.
                                if (sipAudioCall.isInCall() || isRingingBack) {
                                    // Toggles based on isSpeakerOn. In a connected call, turning
                                    // it on stops the Bluetooth route before enabling the speaker,
                                    // and turning it off disables the speaker before restarting
                                    // Bluetooth. During ringback it only replays the ringback tone
                                    // with a different second argument. While on, the icon shows
                                    // ic_call_speaker_off.
                                    if (!isSpeakerOn) {
                                        if (sipAudioCall.isInCall()) {
                                            VoipManager.stopBluetooth(App.context);
                                            sipAudioCall.setSpeakerMode(true);
                                        } else {
                                            ToneManager.playTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 1, 0, 1200000);
                                        }

                                        ll_speaker.
                                                setBackgroundResource(R.drawable.bg_blue_gradient_top_left_rounded);
                                        lbl_speaker.
                                                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_speaker_off, 0, 0);

                                        isSpeakerOn = true;
                                    } else {
                                        if (sipAudioCall.isInCall()) {
                                            sipAudioCall.setSpeakerMode(false);
                                            VoipManager.startBluetooth(App.context);
                                        } else {
                                            ToneManager.playTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 0, 0, 1200000);
                                        }

                                        ll_speaker.
                                                setBackgroundResource(android.R.color.transparent);

                                        lbl_speaker.
                                                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_speaker_on, 0, 0);
                                        isSpeakerOn = false;
                                    }
                                }

                            } catch (final Exception e) {
                                Logging.logError("SipCallActivity", e);
                            }
                            // Logged even when neither a call nor ringback was active and nothing
                            // changed.
                            Logging.logInfo(ModuleName, "Speakerphone mode changed.   [ON: " + isSpeakerOn + "]");
                            return false;
                        // Hold and resume use a 30-second timeout. The background and label change
                        // only after the SIP call returns without throwing, so the UI does not
                        // show a hold that failed. While held, the call timer stops updating the
                        // status.
                        case R.id.ll_hold:
                            try {
                                if (sipAudioCall.isInCall()) {
                                    if (sipAudioCall.isOnHold()) {
                                        sipAudioCall.continueCall(30);
                                        ll_hold
                                                .setBackgroundResource(android.R.color.transparent);
                                        lbl_hold
                                                .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_hold, 0, 0);
                                        lbl_hold.setText(Lang.VOIPCALL_BTN_HOLD);
                                    } else {
                                        sipAudioCall.holdCall(30);
                                        ll_hold.setBackgroundResource(R.drawable.bg_blue_gradient);
                                        lbl_hold
                                                .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_resume, 0, 0);
                                        lbl_hold.setText(Lang.VOIPCALL_BTN_RESUME);
                                    }
                                }
                            } catch (final SipException ex) {
                                Logging.logError("SipCallActivity", ex);
                            } catch (final Exception e) {
                                Logging.logError("SipCallActivity", e);
                            }
                            return false;
                        // The UI is chosen from isMuted after toggleMute rather than from a local
                        // flag, so the icons follow the call's actual mute state. While muted the
                        // label offers VOIPCALL_BTN_SPEAK.
                        case R.id.ll_mute:
                            try {
                                if (sipAudioCall.isInCall()) {
                                    sipAudioCall.toggleMute();

                                    if (sipAudioCall.isMuted()) {
                                        ll_mute.
                                            setBackgroundResource(R.drawable.bg_blue_gradient_top_right_rounded);
                                        lbl_mute.
                                                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_mic_on, 0, 0);
                                        lbl_mute.setText(Lang.VOIPCALL_BTN_SPEAK);
                                    } else {
                                        ll_mute.
                                                setBackgroundResource(android.R.color.transparent);
                                        lbl_mute.
                                                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_mic_off, 0, 0);
                                        lbl_mute.setText(Lang.VOIPCALL_BTN_MUTE);
                                    }
                                }
                            } catch (final Exception e) {
                                Logging.logError("SipCallActivity", e);
                            }
                            return false;
                        default: return false;
                    }
                }
            }
        }
    };

    /**
     * Receives call state changes for both dialled and received calls. These callbacks can run off
     * the UI thread, which is why all UI changes go through showCallStatus, EnableCallControls and
     * the posted finish. Every callback except onRingingBack clears isRingingBack.
     */
    SipAudioCall.Listener audioCallListener = new SipAudioCall.Listener() {

        @Override
        public void onCalling(SipAudioCall call) {
            showCallStatus("Connecting...");
            super.onCalling(call);
            isRingingBack = false;
            Logging.logDebug(ModuleName + ".Listener.onCalling",
                    "Calling: " + call.getPeerProfile().getUriString());
        }

        @Override
        public void onRinging(SipAudioCall call, SipProfile caller) {
            super.onRinging(call, caller);
            showCallStatus("Ringing!!!");
            super.onChanged(call);
            Logging.logDebug(ModuleName + ".Listener.onRinging",
                    "Ringing: " + caller.getUriString());
            isRingingBack = false;
        }

        @Override
        public void onRingingBack(SipAudioCall call) {
            showCallStatus("Ringing...");
            super.onRingingBack(call);
            Logging.logDebug(ModuleName + ".Listener.onRingingBack", "Ringing back");
            isRingingBack = true;
            // Plays the ringback tone locally. onCallEstablished, onCallEnded and onError stop it
            // through stopTones.
            ToneManager.playTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 0, 0, 1200000);
        }

        // Stops any ringtone or ringback before starting call audio, so they do not play over the
        // conversation. It then switches to MODE_IN_CALL, records the connection for analytics,
        // lights up the controls and starts the timer.
        @Override
        public void onCallEstablished(SipAudioCall call) {
            super.onCallEstablished(call);
            showCallStatus("Call Established!");
            isRingingBack = false;
            stopTones();
            call.startAudio();
            Logging.logInfo(ModuleName + ".Listener.onCallEstablished", "Current Audio Manager (iii) Mode: " + mAudioManager.getMode());
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);

            Logging.logInfo(ModuleName + ".Listener.onCallEstablished", "Current Audio Manager (iv) Mode: " + mAudioManager.getMode());
            FireBase_Analytics.setCall("Connected", "VoIP", UserPref.CALL_TYPE_VOIP,
                    lbl_PhoneNo.getText().toString(),"");
            EnableCallControls();
            StartCallTimer();
        }

        @Override
        public void onChanged(SipAudioCall call) {
            super.onChanged(call);
            Logging.logDebug(ModuleName + ".Listener.onChanged", "Changed   State:" + call.getState());
            isRingingBack = false;
        }

        @Override
        public void onCallHeld(SipAudioCall call) {
            super.onCallHeld(call);
            showCallStatus("On Hold...");
            Logging.logDebug(ModuleName + ".Listener.onCallHeld", "Call is on Hold");
            isRingingBack = false;
        }

        // Runs the shared teardown, then returns the audio mode to MODE_NORMAL. This undoes the
        // MODE_RINGTONE or MODE_IN_CALL set earlier in the call.
        @Override
        public void onCallEnded(SipAudioCall call) {
            showCallStatus("Call Ended...");
            stopTones();
            stopCall();
            super.onCallEnded(call);
            isRingingBack = false;
            Logging.logInfo(ModuleName + ".Listener.onCallEnded", "Current Audio Manager (v) Mode: " + mAudioManager.getMode());
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            Logging.logInfo(ModuleName + ".Listener.onCallEnded", "Current Audio Manager (vi) Mode: " + mAudioManager.getMode());
        }

        // Plays the busy tone, then sleeps 1500 ms on the callback thread so the tone is heard
        // before stopCall tears the call down and schedules the close.
        public void onCallBusy(SipAudioCall call) {
            showCallStatus("Destination Busy...");
            isRingingBack = false;
            Logging.logDebug(ModuleName + ".Listener.onCallBusy",
                    "Called peer is busy: " + call.getPeerProfile().getUriString());
            ToneManager.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 1,0, 2000);
            Utils.Sleep(1500L);
            stopCall();
            super.onChanged(call);
        }

        public void onReadyToCall(SipAudioCall call) {
            showCallStatus("Ready To Call...");
            Logging.logDebug(ModuleName + ".Listener.onReadyToCall",
                    "Ready to call " + call.getPeerProfile().getUriString());
            Logging.logDebug(ModuleName + ".Listener.onReadyToCall",
                    "Ready to call " + call.getPeerProfile().getUriString());
            isRingingBack = false;
            super.onChanged(call);
        }

        // Shows the error text, stops tones, runs the teardown and records a failed call for
        // analytics before the superclass handler.
        @Override
        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
            showCallStatus("Call Error: " + errorMessage);
            isRingingBack = false;
            Logging.logDebug(ModuleName + ".Listener.onError",
                    "Error '" + errorMessage + "' occurred while calling " +
                            call.getPeerProfile().getUriString());
            stopTones();
            stopCall();
            FireBase_Analytics.setCall("CallFailed", "VoIP", UserPref.CALL_TYPE_VOIP,
                    lbl_PhoneNo.getText().toString(),"");
            super.onError(call, errorCode, errorMessage);
        }
    };

    /**
     * Dials the "PhoneNo" extra unchanged. The label strips one leading "999": "9995551234" shows
     * "5551234", while "5559991234" is shown as is. The call count is incremented before dialling,
     * so it rises even when startAudioCall throws. In that case sipAudioCall stays null and
     * stopCall closes the screen.
     */
    protected void startCall() {
        String PhNo = receivedIntent.getStringExtra("PhoneNo");
        lbl_PhoneNo.setText(PhNo.replaceFirst("^999", ""));

        btn_Answer.setVisibility(View.GONE);
        btn_Decline.setVisibility(View.GONE);
        btn_HideKeypad.setVisibility(View.GONE);

        try {
            Logging.logInfo(ModuleName, "Calling: " + PhNo);
            FireBase_Analytics.setCall("Dial", "VoIP", UserPref.CALL_TYPE_VOIP,
                    PhNo, "");
            UserPref.addVoipCallCount();
            sipAudioCall = mVoipManager.startAudioCall(PhNo, audioCallListener);
        } catch (final Exception ex) {
            Logging.logError("ActivityVoipCall.startCall", ex);
            stopCall();
        }
    }

    /**
     * Builds the call object from the incoming intent and shows the peer's user name as the
     * caller. It then plays the default ringtone, falling back to TYPE_ALL when no ringtone URI is
     * set, and sets MODE_RINGTONE. onKeyUp checks that mode before letting a hardware key answer.
     * Any exception, including a missing ringtone, ends the screen through stopCall.
     */
    protected void receiveCall() {
        try {
            btn_CallEnd.setVisibility(View.GONE);
            btn_HideKeypad.setVisibility(View.GONE);

            sipAudioCall = mVoipManager.receiveAudioCall(receivedIntent, audioCallListener);
            String CallerId = sipAudioCall.getPeerProfile().getUserName();

            lbl_PhoneNo.setText(CallerId);
            showCallStatus("Incoming Call...");
            Logging.logInfo(ModuleName, "Call from: " + CallerId);

            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (ringtoneUri == null)
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
            ringTone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
            ringTone.play();

            Logging.logInfo(ModuleName + "receiveCall", "Current Audio Manager (i) Mode: " + mAudioManager.getMode());
            mAudioManager.setMode(AudioManager.MODE_RINGTONE);

            Logging.logInfo(ModuleName + "receiveCall", "Current Audio Manager (ii) Mode: " + mAudioManager.getMode());
            
        } catch (Exception ex) {
            Logging.logError(ModuleName + "receiveCall", ex);
            stopCall();
        }
    }

    /**
     * Called from onCallEstablished, so the work is posted to the UI thread. The views are looked
     * up again by id into locals and null-checked individually; each control gets its active icon
     * and white text.
     */
    private void EnableCallControls() {
        _instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView lbl_keypad = _instance.findViewById(R.id.lbl_keypad);
                TextView lbl_mute = _instance.findViewById(R.id.lbl_mute);
                TextView lbl_hold = _instance.findViewById(R.id.lbl_hold);
                TextView lbl_speaker = _instance.findViewById(R.id.lbl_speaker);

                if (lbl_keypad != null) {
                    lbl_keypad.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_dialpad, 0 , 0);
                    lbl_keypad.setTextColor(Color.WHITE);
                }

                if (lbl_mute != null) {
                    lbl_mute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_mic_off, 0, 0);
                    lbl_mute.setTextColor(Color.WHITE);
                }

                if (lbl_hold != null) {
                    lbl_hold.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_hold, 0, 0);
                    lbl_hold.setTextColor(Color.WHITE);
                }

                if (lbl_speaker != null) {
                    lbl_speaker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_speaker_on, 0, 0);
                    lbl_speaker.setTextColor(Color.WHITE);
                }
            }
        });
    }

    /**
     * Posts the status text to the UI thread, since the timer and listener callbacks call it from
     * other threads. Texts starting with "On Call " come from the timer once per second and are
     * not logged.
     */
    private void showCallStatus(String status) {
        final String curStatus = status;
        _instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!curStatus.startsWith("On Call "))
                    Logging.logInfo(ModuleName + ".showCallStatus", "CALL: " + curStatus);
                ((TextView)_instance.findViewById(R.id.lbl_Status)).setText(curStatus);
            }
        });
    }

    /**
     * Stops the ringtone only if one was created and is playing, and always clears any ToneManager
     * tones, so it can run on outgoing calls where ringTone is null.
     */
    private void stopTones() {
        Logging.logDebug(ModuleName + ".stopTones", "Stopping tones");
        if (ringTone != null && ringTone.isPlaying()) {
            ringTone.stop();
        }
        ToneManager.clearTones();
    }

    /**
     * Ends and releases the call, speaker, Bluetooth route and timer, then schedules the activity
     * to close. It can run more than once for one call (for example from onCallEnded and then from
     * onStop); the null check on callTimer keeps the second run from cancelling the timer again.
     * sipAudioCall is not cleared, so a second run closes the call again.
     */
    private void stopCall() {
        Logging.logDebug(ModuleName + ".stopCall", "Stopping call");
        // Reset here so a later toggle on a new screen state starts from speaker off.
        isSpeakerOn = false;
        if (sipAudioCall != null) {
            sipAudioCall.setSpeakerMode(false);
            try {
                if (sipAudioCall.isInCall()) {
                    sipAudioCall.endCall();
                }
            } catch (SipException ex) {
                Logging.logError(ModuleName + ".stopCall", ex);
            }
            sipAudioCall.close();
        }
        VoipManager.stopBluetooth(App.context);
        
        // Read once: onCallEnded runs this on the SIP thread while End runs it on the UI thread.
        Timer timer = callTimer;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            callTimer = null;
        }

        // The close is delayed 1000 ms so the final status stays readable. new Handler() needs a
        // Looper on the calling thread and throws on a thread without one, such as a SIP callback
        // thread. The fallback then sleeps that thread for 1000 ms and calls finish directly.
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _instance.finish();
                }
            }, 1000);
        } catch (Exception fx) {
            try {
                Thread.sleep(1000);
                _instance.finish();
            } catch (Exception ex) {
                Logging.logError(ModuleName + ".stopCall", ex);
            }
        }
    }

    /**
     * The back key runs the teardown before default handling, so backing out always ends the call.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopCall();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts at most one fixed-rate timer: first tick at once, then every 1000 ms. Each tick posts
     * "On Call" plus the time since callStartTime, but only while connected and not held. During a
     * hold the display freezes, while the measured time keeps counting from the original start.
     */
    private void StartCallTimer() {
        if (callTimer == null) {
            callStartTime = new Date();
            callTimer = new Timer();
            callTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (sipAudioCall != null && sipAudioCall.isInCall() && !sipAudioCall.isOnHold()) {
                        showCallStatus("On Call     " + Utils.GetTimeDiffString(callStartTime));
                    }
                }
            }, 0, 1000);
        }
    }
}
