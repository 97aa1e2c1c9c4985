/*
 * Checks Invite Friends: device contacts are listed, the user ticks them, and the server sends an
 * invitation SMS to each. homeWithContacts sets the device owner's profile name, adds two contacts
 * and grants only what it is given. The first test goes through the two refusals before a
 * successful invite and its charge. The second covers the READ_CONTACTS request under code 7:
 * after a denial the page explains it, and with the rationale flag set it explains differently,
 * until a later grant reopens the page.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import device.ContactsStore;
import evviVel.Controllers.PageManager;
import evviVel.Preferences.Lang;

/** Invite Friends: tick device contacts and have the server invite them. */
public class InviteFriendsTest extends AppTest {

    private ActivityHome homeWithContacts(String... granted) {
        ContactsStore.install();
        ContactsStore.setProfileName(app.getContentResolver(), "Olga Owner");
        ContactsStore.addContact(app.getContentResolver(), "Anna Bell", "home:+442079460000", "mobile:+14165551234");
        ContactsStore.addContact(app.getContentResolver(), "Dan Smith", "4165550199");
        shadowOf(app).grantPermissions(granted);
        return signedInHome("4165550100");
    }

    private static void openInvite(ActivityHome home) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_InviteFriends, 0);
    }

    /**
     * Clicks Invite, keeps the dialog's text, then closes the dialog with its positive button so
     * the next step starts with no dialog in the way. It returns the kept text.
     */
    private String refusal(ActivityHome home) {
        home.findViewById(R.id.btnInvite).performClick();
        String message = dialogText();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        return message;
    }

    @Test
    public void tickedContactsAreInvitedAndTheChargeShown() {
        ActivityHome home = homeWithContacts(Manifest.permission.READ_CONTACTS);
        openInvite(home);
        waitFor("the contacts", () -> PageManager.getFragment(PageManager.PAGE.INVITE_FRIENDS).isResumed()
                && ((ListView) home.findViewById(R.id.lv_ContactList)).getCount() == 2);
        assertEquals(Lang.INVITE_TITLE, text(home, R.id.txtTitle));
        assertEquals("Olga Owner", text(home, R.id.txtOwnerName));
        // With no contact ticked, the refusal is the select-number message.
        assertEquals(Lang.CONTACT_PICKER_SELECT_NUMER, refusal(home));
        home.findViewById(R.id.chkAll).performClick();
        ((EditText) home.findViewById(R.id.txtOwnerName)).setText(" ");
        assertEquals(Lang.FUNDS_MSG_CARDNAME_INV, refusal(home));
        ((EditText) home.findViewById(R.id.txtOwnerName)).setText("Olga");

        home.findViewById(R.id.btnInvite).performClick();
        waitFor("the answer", () -> dialogText().startsWith("2 invitation(s) sent"));
        // The two invitations are reported together with an amount charged of $0.04.
        assertEquals("2 invitation(s) sent\n" + Lang.TOPUPCONFIRMATION_LBL_AMOUNTCHARGED + " $0.04", dialogText());
        assertTrue(server.lastSms("14165551234").startsWith("Olga invites you"));
        assertTrue(server.lastSms("14165550199").startsWith("Olga invites you"));
        // Only one number per contact gets an invitation: the mobile number, not the home number
        // listed before it.
        assertNull(server.lastSms("442079460000"));
    }

    @Test
    public void contactsPermissionIsExplainedAndItsGrantReopensThePage() {
        ActivityHome home = homeWithContacts();
        openInvite(home);
        waitFor("the dialer in its place", () -> shadowOf(home).getLastRequestedPermission() != null
                && PageManager.getFragment(PageManager.PAGE.DIALER).isResumed());
        assertEquals(7, shadowOf(home).getLastRequestedPermission().requestCode);
        String[] contacts = {Manifest.permission.READ_CONTACTS};
        // Sending a denial back makes the next opening explain the need instead of only
        // requesting.
        home.onRequestPermissionsResult(7, contacts, new int[]{PackageManager.PERMISSION_DENIED});

        openInvite(home);
        assertTrue(dialogText().startsWith("To complete your request we must be able to read your contacts"));
        // Declining the explanation leaves the dialer showing.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        waitFor("the dialer", () -> PageManager.getFragment(PageManager.PAGE.DIALER).isResumed());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        openInvite(home);
        // When the system says a rationale should be shown, a different explanation is shown, and
        // accepting it leads to the permission request.
        assertTrue(dialogText().startsWith("We need to read your contacts from your phone device in order to complete this operation"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // the user answers the system's request after the dialer has taken the page's place
        waitFor("the dialer", () -> PageManager.getFragment(PageManager.PAGE.DIALER).isResumed());
        shadowOf(app).grantPermissions(contacts);
        // The grant arrives while the dialer is showing and is still expected to reopen Invite
        // Friends with both contacts.
        home.onRequestPermissionsResult(7, contacts, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("the page again", () -> PageManager.getFragment(PageManager.PAGE.INVITE_FRIENDS).isResumed()
                && ((ListView) home.findViewById(R.id.lv_ContactList)).getCount() == 2);
    }
}
