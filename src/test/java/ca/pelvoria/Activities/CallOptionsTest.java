/*
 * Drives the Call Options page of a signed-in home screen and checks what reaches the test
 * server's line record. The first test turns switches on and off and expects each change to be
 * sent after a pause, or when another page is opened, and checks the VoIP status panel shown by
 * pulling down. The second test sets the line on the server first, then checks that the page shows
 * those values, that a change the server refuses is switched back, and that reopening soon
 * afterwards keeps the local value. lineInfo reads the server's record with the stored
 * credentials, so each assertion reflects what was actually saved.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.Spinner;


import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;
import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import evviVel.Adapters.CallTypeSpinnerAdapter;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.VoipManager;
import evviVel.Objects.GlobalValues;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;

public class CallOptionsTest extends AppTest {

    @Test
    public void changesAreSentAfterThePauseAndOnLeavingAndPullingDownShowsVoipStatus() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO);
        ActivityHome home = openOptions(signedInHome("4165550101"));
        click(home, R.id.swtAnnounceBalance);
        waitFor("the change sent after the pause", () -> lineInfo().contains("<PlayBalance>true</PlayBalance>"));
        // Switching back on the same visit must still be sent: the waitFor passes only once the
        // server holds false again.
        click(home, R.id.swtAnnounceBalance);                // changed back on the same visit
        waitFor("the change back sent", () -> lineInfo().contains("<PlayBalance>false</PlayBalance>"));

        click(home, R.id.swtUseWifi);
        pullDown(home.findViewById(R.id.pullRefreshVoipStatus));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(home.findViewById(R.id.llVoipStatus)));
        assertTrue(checked(home, R.id.chkVoipSupport) && checked(home, R.id.chkVoipPermission));
        // The first pull only shows the support and permission checks. The credentials, profile
        // and registration checks are expected only after VoIP has started, so the panel is pulled
        // again.
        waitFor("VoIP to start", () -> VoipManager.getInstance(false).VoipStatus.equals("VoIP Manager initialized...!"));
        pullDown(home.findViewById(R.id.pullRefreshVoipStatus));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checked(home, R.id.chkVoipCredentials) && checked(home, R.id.chkVoipProfile) && checked(home, R.id.chkVoipRegistration));
        assertTrue(text(home, R.id.lblVoipLog).contains("Successfully registered"));

        click(home, R.id.swtAnnounceMinutes);
        openFromDrawer(home, R.id.nav_CallRates);
        // The pattern needs PlayMinutes true to appear before UseWifiEnabled true in the returned
        // text, so both pending changes must have been sent on leaving.
        waitFor("the changes sent on leaving", () -> lineInfo().matches(".*<PlayMinutes>true.*<UseWifiEnabled>true.*"));
    }

    @Test
    public void optionsShowTheLineAndARefusedChangeIsPutBack() {
        ActivityHome home = signedInHome("4165550102");
        ApiServer.Credentials c = server.register("4165550102");
        // After the page opens, the test expects this server-side change to show as callback, with
        // both announcements on and Wi-Fi off.
        MobileAPI.LineInfoSet(c.clientId(), c.userKey(), c.lineNo(), UserPref.CALL_TYPE_CALLBACK, false, true, true);   // changed from another device
        GlobalValues.LINE_INFO_UPDATE_TIME -= 6 * 60 * 1000;
        openOptions(home);
        Spinner type = home.findViewById(R.id.spnCallType);
        assertEquals(UserPref.CALL_TYPE_CALLBACK, ((CallTypeSpinnerAdapter.CallTypeItem) type.getSelectedItem()).getTypeId());
        assertTrue(checked(home, R.id.swtAnnounceBalance) && checked(home, R.id.swtAnnounceMinutes));
        assertFalse(checked(home, R.id.swtUseWifi));

        click(home, R.id.swtUseWifi);   // no VoIP on this line: the server refuses Wi-Fi calling
        waitFor("the refusal", () -> Lang.OPTIONS_MSG_NOT_SAVED.equals(dialogText()));
        assertFalse(checked(home, R.id.swtUseWifi));
        // The refusal must leave both the switch and the server's value off.
        assertTrue(lineInfo().contains("<UseWifiEnabled>false</UseWifiEnabled>"));

        type.setSelection(((CallTypeSpinnerAdapter) type.getAdapter()).findItemPositionById(UserPref.CALL_TYPE_LOCALACCESS));
        waitFor("Local Access saved", () -> lineInfo().contains("<CallTypeId>1</CallTypeId>"));
        openFromDrawer(home, R.id.nav_CallRates);
        openOptions(home);                                   // within five minutes: no refresh from the server
        Spinner again = home.findViewById(R.id.spnCallType);
        assertEquals(UserPref.CALL_TYPE_LOCALACCESS, ((CallTypeSpinnerAdapter.CallTypeItem) again.getSelectedItem()).getTypeId());
        assertEquals(UserPref.CALL_TYPE_LOCALACCESS, UserPref.getCallType());
    }

    private ActivityHome openOptions(ActivityHome home) {
        openFromDrawer(home, R.id.nav_CallOptions);
        waitFor("the line's values", () -> !ShadowDialog.getLatestDialog().isShowing());
        return home;
    }

    /**
     * Runs the drawer item's action, then idles the main looper so the page change posted to it
     * has happened before the caller goes on.
     */
    private void openFromDrawer(ActivityHome home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the server, through the app's own API client, for the line's current settings as text.
     * Callers search that text for the XML element they expect.
     */
    private static String lineInfo() {
        return MobileAPI.LineInfoGet(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), "", "");
    }

    private static boolean checked(ActivityHome home, int id) {
        return ((CompoundButton) home.findViewById(id)).isChecked();
    }

    /**
     * Idles the main looper after the click so the listener's posted work is done before the next
     * assertion.
     */
    private static void click(ActivityHome home, int id) {
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
