/*
 * Checks the Contacts tab, a contact's details page and the contact picker used by Rates, Top-up
 * and a new message. homeWithContacts fills a fake contacts store with three contacts and grants
 * only the permissions passed in, then signs in. The helpers open the tab or the picker and wait
 * for rows, tap a row through the list's own click path, and read row names and drawable resource
 * ids. The tests then check listing and search, the permission request when contacts are not
 * allowed, dialing and messaging from the details page, and how the picker hands a number to each
 * caller page.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import device.ContactsStore;
import evviVel.Controllers.PageManager;
import evviVel.Extensions.CircleImageView;
import evviVel.Preferences.Lang;

/** The Contacts tab, a contact's details and the contact picker of Rates, Top-up and a new message. */
public class ContactsTest extends AppTest {

    /** Anna Bell (mobile and home number, a photo), Dan Smith (one work number) and a contact with no number. */
    private ActivityHome homeWithContacts(String... granted) {
        // The store is installed before contacts are added so that the content resolver calls go
        // to it.
        ContactsStore.install();
        // An 8x8 bitmap is compressed to JPEG bytes because the photo is stored as a data blob on
        // the contact.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        long anna = ContactsStore.addContact(app.getContentResolver(), "Anna Bell", "mobile:+14165551234", "home:+442079460000");
        ContactsStore.addData(app.getContentResolver(), anna, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, jpeg.toByteArray());
        ContactsStore.addContact(app.getContentResolver(), "Dan Smith", "work:4165550199");
        // A contact with no number is added so the tests can check that it is left out: the list
        // holds two rows, not three.
        ContactsStore.addContact(app.getContentResolver(), "No Number");
        // With no arguments nothing is granted, which the permission tests rely on.
        shadowOf(app).grantPermissions(granted);
        return signedInHome("4165550100");
    }

    private ListView contactsTab(ActivityHome home) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor("the contact list", () -> PageManager.getFragment(PageManager.PAGE.CONTACTS).isResumed()
                && ((ListView) home.findViewById(R.id.lv_ContactList)).getCount() > 0);
        return home.findViewById(R.id.lv_ContactList);
    }

    private static void tapRow(ListView lv, int position) {
        // Builds the row view at that position and hands it to performItemClick, so the item click
        // listener runs as for a real tap.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
    }

    private static String name(ListView lv, int position) {
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.contact_name)).getText().toString();
    }

    private static int resId(ImageView v) {
        // The shadow drawable records the resource it was made from, which lets a test tell the
        // placeholder and type icons apart.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void contactsWithANumberAreListedAndSearched() throws Exception {
        ListView lv = contactsTab(homeWithContacts(Manifest.permission.READ_CONTACTS));
        assertEquals(2, lv.getCount());
        assertEquals("Anna Bell", name(lv, 0));
        assertEquals("Dan Smith", name(lv, 1));
        assertNotNull(((ImageView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.imgContact)).getDrawable());
        CircleImageView initials = lv.getAdapter().getView(1, null, lv).findViewById(R.id.imgContact);
        // altText is private to CircleImageView, so it is read by reflection. A row without a
        // photo has no drawable and shows initials, expected as "D S" for the second contact.
        Field altText = CircleImageView.class.getDeclaredField("altText");
        altText.setAccessible(true);
        assertNull(initials.getDrawable());
        assertEquals("D S", altText.get(initials));

        SearchView search = ((View) lv.getParent()).findViewById(R.id.searchView);
        // The query is set without submitting; the list is expected to filter on the typed text
        // alone.
        search.setQuery("dan", false);
        waitFor("one match", () -> lv.getCount() == 1 && name(lv, 0).equals("Dan Smith"));
        search.setQuery("zz", false);
        waitFor("no match", () -> lv.getCount() == 0);
        // An empty query is expected to bring back both contacts.
        search.setQuery("", false);
        waitFor("the whole list again", () -> lv.getCount() == 2);
    }

    @Test
    public void withoutPermissionContactsAreRequestedAndOpenOnceGranted() {
        ActivityHome home = homeWithContacts();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        // Without READ_CONTACTS the tab leaves the dialer showing and asks for the permission
        // under request code 5.
        waitFor("the dialer in its place", () -> PageManager.getFragment(PageManager.PAGE.DIALER).isResumed());
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(5, request.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Sending the grant for code 5 back to the activity is expected to open the contacts page
        // with both contacts.
        home.onRequestPermissionsResult(5, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("the contacts page", () -> PageManager.getFragment(PageManager.PAGE.CONTACTS).isResumed()
                && ((ListView) home.findViewById(R.id.lv_ContactList)).getCount() == 2);
    }

    @Test
    public void detailsDialAndMessageEachNumber() {
        ActivityHome home = homeWithContacts(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        tapRow(contactsTab(home), 0);
        waitFor("the details", () -> PageManager.getFragment(PageManager.PAGE.CONTACT_DETAILS).isResumed());
        assertEquals(Lang.CONTACTS_HEADING, text(home, R.id.txtTitle));
        assertEquals("Anna Bell", text(home, R.id.txtContactName));
        // A contact with a photo must not show the default contact placeholder.
        assertNotEquals(R.drawable.ic_contact_photo, resId(home.findViewById(R.id.imgPhoto)));
        ViewGroup rows = home.findViewById(R.id.ll_PhoneList);
        assertEquals(2, rows.getChildCount());
        View mobile = rows.getChildAt(0), other = rows.getChildAt(1);
        assertEquals("+1 416-555-1234", ((TextView) mobile.findViewById(R.id.txtContRowPhoneNo)).getText().toString());
        assertEquals(R.drawable.ic_phone_type_mobile_24, resId(mobile.findViewById(R.id.imgPhoneType)));
        assertEquals(R.drawable.ic_phone_type_home_24, resId(other.findViewById(R.id.imgPhoneType)));
        assertEquals(R.drawable.ic_call_type_local_access_36, resId(mobile.findViewById(R.id.imgCallType)));
        // Only the mobile number row offers a message button.
        assertTrue(shown(mobile.findViewById(R.id.btnMessage)) && !shown(other.findViewById(R.id.btnMessage)));

        mobile.performClick();
        Intent[] call = new Intent[1];
        waitFor("the call", () -> (call[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        assertEquals("tel", call[0].getData().getScheme());

        mobile.findViewById(R.id.btnMessage).performClick();
        waitFor("the conversation", () -> PageManager.getFragment(PageManager.PAGE.MESSAGES_DETAILS).isResumed());
        // The conversation gets the number as digits with no plus sign, and the title shows the
        // contact's name.
        assertEquals("14165551234", PageManager.getFragment(PageManager.PAGE.MESSAGES_DETAILS).getArguments().getString("PhoneNo"));
        assertEquals("Anna Bell", text(home, R.id.txtTitle));
    }

    /**
     * Clicks the given button and waits for the dialog fragment tagged Contact_Picker to be
     * resumed and list both contacts, then returns that list.
     */
    private ListView picker(ActivityHome home, int opener) {
        home.findViewById(opener).performClick();
        waitFor("the picker", () -> {
            DialogFragment d = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Contact_Picker");
            return d != null && d.isResumed() && ((ListView) d.getView().findViewById(R.id.lv_ContactList)).getCount() == 2;
        });
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Contact_Picker")).getView().findViewById(R.id.lv_ContactList);
    }

    @Test
    public void pickerHandsTheChosenNumberToRatesTopupAndNewMessage() {
        ActivityHome home = homeWithContacts(Manifest.permission.READ_CONTACTS);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_CallRates, 0);
        waitFor("Rates", () -> PageManager.getFragment(PageManager.PAGE.RATES).isResumed());
        // The first contact has two numbers, so picking it shows a chooser titled with the
        // select-number text, with one item for each number.
        tapRow(picker(home, R.id.btnContactPicker), 0);
        waitFor("the numbers offered", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Lang.CONTACT_PICKER_SELECT_NUMER, shadowOf(numbers).getTitle());
        assertEquals(2, numbers.getListView().getCount());
        // Item 1 is the second number, which Rates shows in the dialing form the test expects.
        shadowOf(numbers).clickOnItem(1);
        waitFor("the number in Rates", () -> text(home, R.id.txtPhoneNumber).equals("011442079460000"));

        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        waitFor("Top-up", () -> PageManager.getFragment(PageManager.PAGE.TOPUP).isResumed());
        // The second contact has one number, so picking it fills Top-up directly with no chooser.
        tapRow(picker(home, R.id.btnContactPicker), 1);
        waitFor("the number in Top-up", () -> text(home, R.id.txtTopupNumber).equals("14165550199"));

        // Messages is opened through PageManager directly instead of a tab or menu item.
        PageManager.setPage(PageManager.PAGE.MESSAGES);
        waitFor("Messages", () -> PageManager.getFragment(PageManager.PAGE.MESSAGES).isResumed());
        home.findViewById(R.id.btnNewMessage).performClick();
        waitFor("a new message", () -> PageManager.getFragment(PageManager.PAGE.MESSAGES_DETAILS).isResumed());
        tapRow(picker(home, R.id.btnContactPicker), 1);
        waitFor("the message's recipient", () -> text(home, R.id.txtMobileNumber).equals("14165550199")
                && text(home, R.id.txtTitle).equals("Dan Smith"));
    }

    /** The message of a shown dialog (the picker's own dialog, shown after it, is not the latest one here). */
    private static String shownMessage() {
        // Goes through every dialog shown so far and returns the message text of the first one
        // still showing that has a message view, or an empty string if none does.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.isShowing() ? d.findViewById(android.R.id.message) : null;
            if (message != null) return message.getText().toString();
        }
        return "";
    }

    @Test
    public void pickerWithoutPermissionRequestsItAndExplainsContacts() {
        ActivityHome home = homeWithContacts();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_CallRates, 0);
        waitFor("Rates", () -> PageManager.getFragment(PageManager.PAGE.RATES).isResumed());
        home.findViewById(R.id.btnContactPicker).performClick();
        waitFor("the request", () -> shadowOf(home).getLastRequestedPermission() != null);
        // The picker asks for READ_CONTACTS under request code 6 and closes itself; the denial is
        // then sent back by hand.
        assertEquals(6, shadowOf(home).getLastRequestedPermission().requestCode);
        waitFor("the picker closed", () -> home.getSupportFragmentManager().findFragmentByTag("Contact_Picker") == null);
        home.onRequestPermissionsResult(6, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});

        // With the rationale flag set, the next click is expected to explain why contacts are
        // needed instead of only asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        home.findViewById(R.id.btnContactPicker).performClick();
        waitFor("the reason", () -> shownMessage().contains("read your contacts from your phone device in order to complete this operation"));
    }
}
