/*
 * Checks the home screen after sign-in: the call type set on the server, the balance in the screen
 * and drawer header, and navigation. Every tab and drawer item must open its page, each drawer
 * page must add one back stack entry, and each back press must return to the page before it,
 * ending on the dialer. A second test makes the server report a newer Android version and expects
 * the update dialog.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;

import apiserver.ApiServer;
import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import device.ContactsStore;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;

public class HomeTest extends AppTest {

    @Test
    public void homeShowsTheLineAndOpensEveryPage() throws Exception {
        ContactsStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ApiServer.Credentials c = server.register("4165551234");
        // the line's call type as set on the server (e.g. from another device): callback
        new URL(server.baseUrl() + "mobi/app/LineInfoSet.asp?APIusr=t&APIpwd=t&CLID=" + c.clientId() + "&Key=" + c.userKey()
                + "&CallTypeId=3").openStream().close();
        ActivityHome home = signedInHome("4165551234");
        Spinner callType = home.findViewById(R.id.spin_call_type);
        // Spinner position 2 is where the callback type set on the server must show.
        assertEquals(2, callType.getSelectedItemPosition());
        // the home screen checks the call type itself 2 s after it opens; a change is the user's after that
        waitFor("the call type check", () -> ShadowLog.getLogsForTag("ActivityHome.UpdateCallType").stream()
                .anyMatch(l -> l.msg.startsWith("Call Type calculated")));
        // Selecting position 0 is expected to store Local Access as the call type.
        callType.setSelection(0);
        waitFor("the call type stored", () -> UserPref.getCallType() == UserPref.CALL_TYPE_LOCALACCESS);

        assertEquals("$ 5.00", text(home, R.id.txtBalance));
        NavigationView nav = home.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals(Lang.MENU_PHONE + " # :    4165551234", ((TextView) header.findViewById(R.id.lblUserPhoneNo)).getText().toString());
        assertEquals(Lang.MENU_BALANCE + ":   $ 5.00", ((TextView) header.findViewById(R.id.lblUserBalance)).getText().toString());
        // Either no dialog has been shown or the latest one is closed, so no update offer
        // appeared.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());   // no newer version

        TabLayout tabs = home.findViewById(R.id.tabs);
        Class<?>[] tabPages = {FragmentContacts.class, FragmentTopup.class, FragmentAddFunds.class, FragmentDialer.class};
        for (int i = 0; i < 4; i++) {
            // (i + 1) % 4 clicks tabs 1, 2, 3 and then 0, matching the order of tabPages, so the
            // loop ends back on the dialer.
            tabs.getTabAt((i + 1) % 4).view.performClick();
            Class<?> page = tabPages[i];
            waitFor(page.getSimpleName(), () -> page.isInstance(current(home)));
        }
        Menu menu = nav.getMenu();
        int[] items = {R.id.nav_AddFunds, R.id.nav_CallOptions, R.id.nav_CallRates, R.id.nav_InviteFriends, R.id.nav_AboutUs};
        String[] titles = {Lang.MENU_ADDFUNDS, Lang.MENU_CALLOPTIONS, Lang.MENU_CALLRATES, Lang.MENU_INVITEFRIENDS, Lang.MENU_ABOUTUS};
        Class<?>[] pages = {FragmentAddFunds.class, FragmentCallOptions.class, FragmentRates.class, FragmentInviteFriends.class, FragmentAboutUs.class};
        for (int i = 0; i < items.length; i++) {
            assertEquals(titles[i], menu.findItem(items[i]).getTitle().toString());
            menu.performIdentifierAction(items[i], 0);
            Class<?> page = pages[i];
            waitFor(page.getSimpleName(), () -> page.isInstance(current(home)));
            // Each drawer page adds one entry: after the first item there is 1, after the fifth
            // there are 5.
            assertEquals(i + 1, home.getSupportFragmentManager().getBackStackEntryCount());
        }
        // Five back presses, i from 3 down to -1, go to pages[3] through pages[0] and then, with i
        // at -1, to the dialer.
        for (int i = items.length - 2; i >= -1; i--) {
            home.onBackPressed();
            Class<?> page = i < 0 ? FragmentDialer.class : pages[i];
            waitFor(page.getSimpleName(), () -> page.isInstance(current(home)));
        }
    }

    @Test
    public void aNewerVersionOnTheServerIsOffered() {
        // Any version newer than the installed app is expected to bring up the new-version dialog
        // with the app's name.
        server.setLatestAndroidVersion("2.1.0");
        signedInHome("4165551234");
        assertEquals(String.format(Lang.GEN_NEW_VERSION_AVAILABLE, App.Name), dialogText());
    }

    private static Fragment current(ActivityHome home) {
        // The fragment in the main frame is the page currently shown.
        return home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }
}
