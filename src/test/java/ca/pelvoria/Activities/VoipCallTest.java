/*
 * Robolectric tests that drive the app's VoIP calling. A signed-in account picks VoIP on the
 * call-type spinner and answers the permission request with request code 4. It then places,
 * receives, controls and ends calls on ActivityVoipCall. The @Before method enables both SIP
 * features, gives the default ringtone a 30-second length in the media player shadow and turns on
 * real spinner selection, which the @After method clears. The helpers share the application's
 * queue of started activities and ShadowLog tags, polling these queues and tags to know when
 * asynchronous steps have happened.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.sip.SipManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.stream.Collectors;

import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import evviVel.Controllers.VoipManager;
import evviVel.Preferences.Lang;

public class VoipCallTest extends AppTest {
    /**
     * The permissions answered at request code 4, in the order handed back to
     * onRequestPermissionsResult; answerVoipPermissions grants all three or denies all three
     * together.
     */
    private static final String[] VOIP = {Manifest.permission.INTERNET, Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO};

    /** The device's part: SIP and VoIP features, a ringtone, and a spinner that selects as a device does (once). */
    @Before
    public void device() {
        // Both FEATURE_SIP and FEATURE_SIP_VOIP are reported as present, so any feature check the
        // app makes passes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
        // Registers the default ringtone URI with a 30000 ms duration and a 0 ms preparation
        // delay, so a MediaPlayer opened on it can prepare and play instead of meeting an unknown
        // data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // This is a JVM-wide system property, so spinnerBack clears it after each test to keep
        // later tests on the default spinner behaviour.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void spinnerBack() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Joins every message logged under the tag, oldest first, with '|', so one contains or equals
     * check can match a whole sequence of messages.
     */
    private static String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("|"));
    }

    /**
     * Returns the resource the TextView's top compound drawable was created from; index 1 is the
     * top in the left, top, right, bottom array.
     */
    private static int icon(Activity a, int id) {
        return shadowOf(((TextView) a.findViewById(id)).getCompoundDrawables()[1]).getCreatedFromResId();
    }

    /** Signs in and, once the home screen's call-type check is done, picks VoIP; returns the home screen asking for the VoIP permissions. */
    private ActivityHome voipHome() {
        ActivityHome home = signedInHome("4165551234");
        // The spinner is set only after the home screen has logged its 'calculated' call-type
        // message, so the selection comes after that check has run.
        waitFor("call type check", () -> logs("ActivityHome.UpdateCallType").contains("calculated"));
        ((Spinner) home.findViewById(R.id.spin_call_type)).setSelection(1);
        // Each poll also advances the main looper clock by 20 ms, so delayed callbacks from the
        // selection can run before the request is checked.
        waitFor("VoIP permission request", () -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return shadowOf(home).getLastRequestedPermission() != null; });
        // Request code 4 is the one answerVoipPermissions replies with.
        assertEquals(4, shadowOf(home).getLastRequestedPermission().requestCode);
        return home;
    }

    private void answerVoipPermissions(ActivityHome home, boolean grant) {
        // On a grant, the application's permission state changes before the callback, so checks
        // made inside onRequestPermissionsResult see it. A denial changes nothing, so any earlier
        // grant stays.
        if (grant) shadowOf(app).grantPermissions(VOIP);
        int r = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Every permission gets the same result: a grant gives {0, 0, 0} and a denial gives {-1,
        // -1, -1}.
        home.onRequestPermissionsResult(4, VOIP, new int[]{r, r, r});
    }

    /** Whether no call screen was started since the last look. */
    private boolean noCallScreenStarted() {
        // Drains the started-activity queue while checking. A second call returns true unless a
        // new ActivityVoipCall start came in between, and other started activities are consumed
        // and lost.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ActivityVoipCall.class.getName())) return false;
        return true;
    }

    /** Ends the call with the button; the screen closes, and the SIP side's onCallEnded has finished too. */
    private void hangUp(ActivityVoipCall call, int button) {
        // Waits for two more onCallEnded log entries than exist now; with 2 already logged, the
        // wait below ends at 4.
        int ended = ShadowLog.getLogsForTag("ActivityVoipCall.Listener.onCallEnded").size() + 2;
        call.findViewById(button).performClick();
        // One second on the looper runs the click's posted work, so the screen has reached
        // finish() before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(call.isFinishing());
        waitFor("the end of the call", () -> ShadowLog.getLogsForTag("ActivityVoipCall.Listener.onCallEnded").size() == ended);
    }

    @Test
    public void outgoingCallRegistersCallsAndControlsTheCall() {
        ActivityHome home = voipHome();
        dial(home, "14165550199");                           // asks for the VoIP permissions again
        answerVoipPermissions(home, true);                   // the grant places the call, once, when registered
        assertTrue(noCallScreenStarted());                   // the call screen doesn't open before that
        // follow drains started activities until it finds the call screen and builds it from that
        // intent.
        ActivityVoipCall call = follow(ActivityVoipCall.class);
        // After one more second on the looper, no further ActivityVoipCall start may be queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(noCallScreenStarted());
        assertEquals("14165550199", text(call, R.id.lbl_PhoneNo));
        // The regex needs 'On Call', one or more spaces and an mm:ss time other than 00:00, so the
        // wait ends only after the timer has shown at least a second.
        waitFor("a running call time", () -> text(call, R.id.lbl_Status).matches("On Call +(?!00:00)\\d\\d:\\d\\d"));
        assertEquals("Calling: sip:14165550199@127.0.0.1", logs("ActivityVoipCall.Listener.onCalling"));
        // The three statuses must be logged back to back in this order; other messages may come
        // before or after them.
        assertTrue(logs("ActivityVoipCall.showCallStatus").contains("CALL: Connecting...|CALL: Ringing...|CALL: Call Established!"));

        // Opens the keypad; touching key 5 must make the last played tone type 5.
        call.findViewById(R.id.ll_keypad).performClick();
        touch(call.findViewById(R.id.ll_tone_5));
        assertEquals(5, ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type());
        call.findViewById(R.id.btn_HideKeypad).performClick();
        // Mute, speaker and hold react to touch-down. After each press, the label or top icon
        // shows what a second press would switch to: muted shows the speak label with the mic-on
        // icon.
        touch(call.findViewById(R.id.ll_mute));
        assertEquals(Lang.VOIPCALL_BTN_SPEAK, text(call, R.id.lbl_mute));
        assertEquals(R.drawable.ic_call_mic_on, icon(call, R.id.lbl_mute));
        touch(call.findViewById(R.id.ll_speaker));
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertEquals(R.drawable.ic_call_speaker_off, icon(call, R.id.lbl_speaker));
        touch(call.findViewById(R.id.ll_hold));
        assertEquals(Lang.VOIPCALL_BTN_RESUME, text(call, R.id.lbl_hold));
        assertEquals(R.drawable.ic_call_resume, icon(call, R.id.lbl_hold));
        // The status becomes 'On Hold...' asynchronously, so it is polled. The second hold touch
        // must bring back the hold label.
        waitFor("on hold", () -> text(call, R.id.lbl_Status).equals("On Hold..."));
        touch(call.findViewById(R.id.ll_hold));
        assertEquals(Lang.VOIPCALL_BTN_HOLD, text(call, R.id.lbl_hold));

        hangUp(call, R.id.btn_CallEnd);
    }

    @Test
    public void incomingCallRingsAndIsAnsweredOrDeclined() throws Exception {
        answerVoipPermissions(voipHome(), true);
        // The VoipManager singleton must report registration before the first ring, or the
        // incoming call would have nothing to arrive on.
        waitFor("SIP registration", () -> VoipManager.getInstance(false).isRegistered());
        SipManager.ring("c1", "sip:14165550177@127.0.0.1");
        ActivityVoipCall call = follow(ActivityVoipCall.class);
        assertEquals("14165550177", text(call, R.id.lbl_PhoneNo));
        waitFor("ringing", () -> text(call, R.id.lbl_Status).equals("Ringing!!!"));
        call.findViewById(R.id.btn_Answer).performClick();
        waitFor("on call", () -> text(call, R.id.lbl_Status).startsWith("On Call"));
        assertTrue(shown(call.findViewById(R.id.btn_CallEnd)));
        hangUp(call, R.id.btn_CallEnd);

        SipManager.ring("c2", "14165550188@127.0.0.1");
        ActivityVoipCall second = follow(ActivityVoipCall.class);
        assertEquals("14165550188", text(second, R.id.lbl_PhoneNo));
        // Declining must also finish the screen and log the two onCallEnded entries that hangUp
        // waits for.
        hangUp(second, R.id.btn_Decline);

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);   // taken back in the settings
        // Counts page replacements before the third ring, so the wait below needs at least one new
        // one.
        int pages = ShadowLog.getLogsForTag("PageManager.replaceFragment").size();
        SipManager.ring("c3", "14165550199@127.0.0.1");
        ActivityVoipCall asking = follow(ActivityVoipCall.class);           // no call: it sends the home to the dialer
        // On that screen, volume-up is consumed and returns true while the status shows the
        // initializing text.
        assertTrue(asking.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(Lang.VOIPCALL_INITIALIZING_VOIP, text(asking, R.id.lbl_Status));
        waitFor("the dialer", () -> ShadowLog.getLogsForTag("PageManager.replaceFragment").size() > pages);
    }

    @Test
    public void deniedVoipPermissionsAreHandledOncePerAnswer() {
        // Every VoIP permission reports that a rationale should be shown, which leads to the
        // explanation dialogs checked below.
        for (String p : VOIP) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        ActivityHome home = voipHome();
        answerVoipPermissions(home, false);                  // first refusal: nothing more is shown
        dial(home, "14165550199");                           // VoIP preferred: the reason, then the request again
        // The first explanation starts 'To make a VOIP call'. Its positive button asks again, and
        // the dialog count is taken after that.
        assertTrue(dialogText().startsWith("To make a VOIP call"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        int shown = ShadowDialog.getShownDialogs().size();
        answerVoipPermissions(home, false);
        // Refusing the repeated request must show exactly one more dialog, with a different
        // explanation.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(dialogText().startsWith("To make a call using VoIP"));
    }
}
