/*
 * Checks that contact numbers go to the server only after the user allows it, and that the rates
 * come back after a push message. One device contact with two numbers is added, and one of those
 * numbers is registered as a user on the test server. The details page shows no rates until sync
 * is allowed and the push has been handled, then shows a rate on each row and a free call row that
 * starts the VoIP call screen.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Set;

import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import ca.pelvoria.services.FcmMessaging;
import device.ContactsStore;
import evviVel.Controllers.PageManager;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;

/** Contact sync: the numbers go to the server once allowed, and its rates come back with a push. */
public class ContactSyncTest extends AppTest {

    /**
     * Selects the Contacts tab, waits for its single contact, taps it, waits for the details page
     * and returns the layout holding one row per phone number.
     */
    private ViewGroup details(ActivityHome home) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor("the contact list", () -> PageManager.getFragment(PageManager.PAGE.CONTACTS).isResumed()
                && ((ListView) home.findViewById(R.id.lv_ContactList)).getCount() == 1);
        ListView lv = home.findViewById(R.id.lv_ContactList);
        // A fresh row view from the adapter is passed in, so the item click listener runs without
        // the list being laid out.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
        waitFor("the details", () -> PageManager.getFragment(PageManager.PAGE.CONTACT_DETAILS).isResumed());
        return home.findViewById(R.id.ll_PhoneList);
    }

    private static String rate(ViewGroup rows, int i) {
        TextView rate = rows.getChildAt(i).findViewById(R.id.txtContRowCallRate);
        // A hidden rate label counts as an empty string, so "" means no rate is shown.
        return shown(rate) ? rate.getText().toString() : "";
    }

    @Test
    public void allowedSyncShowsRatesAndAFreeCallForANumberOnTheServer() {
        ContactsStore.install();
        ContactsStore.addContact(app.getContentResolver(), "Anna Bell", "mobile:+14165551234", "home:+442079460000");
        // Registering one of the contact's numbers on the server makes it the free-call row seen
        // later.
        server.register("4165551234");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.INTERNET, Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
        ActivityHome home = signedInHome("4165550100");
        ViewGroup rows = details(home);
        assertEquals(2, rows.getChildCount());
        assertEquals("", rate(rows, 0));

        home.findViewById(R.id.btnShowRates).performClick();
        assertEquals(Lang.PERMISSION_GET_SERVER_RATES, dialogText());
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(AppSettings.PrivacyPolicyUrl, privacy.getDataString());
        assertEquals(List.of(), server.contacts("4165550100"));
        home.findViewById(R.id.btnShowRates).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(shown(home.findViewById(R.id.btnShowRates)));
        // Comparing as sets ignores the order and repeats in which the numbers were posted.
        waitFor("ContactsPost", () -> Set.copyOf(server.contacts("4165550100")).equals(Set.of("+14165551234", "+442079460000")));

        // Builds the messaging service through Robolectric and feeds it a push with Action
        // ContactsReady, as the server's notice that rates are ready.
        Robolectric.buildService(FcmMessaging.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("x@fcm").addData("Action", "ContactsReady").build());
        // Popping the details page returns to the list, so details() opens it again and rebuilds
        // the rows with the rates.
        home.getSupportFragmentManager().popBackStack();
        rows = details(home);
        // After the rates arrive there are three rows where there were two, and the free row is
        // the second one.
        assertEquals(3, rows.getChildCount());
        assertEquals("0.90 ¢/min", rate(rows, 0));
        assertEquals("FREE  Pelvoria Dialer  call", rate(rows, 1));
        assertEquals("1.50 ¢/min", rate(rows, 2));

        rows.getChildAt(1).performClick();
        Intent[] call = new Intent[1];
        waitFor("the VoIP call", () -> (call[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ActivityVoipCall.class.getName(), call[0].getComponent().getClassName());
        // The extra is the dialing string the VoIP screen receives for the registered number.
        assertEquals("99914165551234", call[0].getStringExtra("PhoneNo"));
    }
}
