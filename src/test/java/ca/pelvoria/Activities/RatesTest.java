/*
 * Drives the call-rates page, reached from the navigation drawer. The first test gets a per-minute
 * rate three ways: by choosing a country and area in two spinners, by typing an international
 * number, and by picking a contact. The last two must also move the spinners to the matching
 * country and area. The second test types numbers that match no area or are not in a form the page
 * looks up, and checks that the country stays on its placeholder. It uses the fragment's
 * typing-pause timer to know when a lookup would already have run.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import device.ContactsStore;
import evviVel.Preferences.Lang;

public class RatesTest extends AppTest {

    @Test
    public void ratesByCountryAndAreaByTypedNumberAndByContact() {
        // The contact picker can read contacts only with this permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsStore.install();
        ContactsStore.addContact(app.getContentResolver(), "Amelia", "mobile:+44 7911 123456");
        ActivityHome home = ratesPage("4165550104");
        Spinner country = home.findViewById(R.id.spnCountry), area = home.findViewById(R.id.spnArea);
        // Items are listed from position 1 because position 0 is the spinner's placeholder.
        assertEquals("[Canada, India, Mexico, Nigeria, Pakistan, Philippines, United Kingdom, United States]", items(country, 1));

        select(country, "Canada");
        // Areas load after a country is chosen, so the test waits until the spinner holds more
        // than the placeholder.
        waitFor("Canada's areas", () -> area.getCount() > 1);
        assertEquals("[Canada - Manitoba, Canada - Alberta, Canada - Toronto, Canada - Montreal, Canada - Vancouver]", items(area, 1));
        select(area, "Canada - Toronto");
        assertEquals("$0.0090 /" + Lang.RATES_LBL_MINUTES, text(home, R.id.lblRate));

        ((EditText) home.findViewById(R.id.txtPhoneNumber)).setText("011919812345678");
        // The typed number is looked up after a pause; 011 followed by 91 is rated as India's
        // mobile area, shown both by the rate and by the area spinner.
        waitFor("the typed number's rate", () -> text(home, R.id.lblRate).equals("$0.0120 /" + Lang.RATES_LBL_MINUTES));
        assertEquals("India - Mobile", area.getSelectedItem().toString());

        home.findViewById(R.id.btnContactPicker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView contacts = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Contact_Picker")).getDialog().findViewById(R.id.lv_ContactList);
        waitFor("the contacts", () -> contacts.getCount() == 1);
        // performItemClick with a null view picks row 0 by position alone.
        contacts.performItemClick(null, 0, 0);
        // The contact's +44 number is rated as United Kingdom mobile, and both spinners move to
        // match.
        waitFor("the contact's rate", () -> text(home, R.id.lblRate).equals("$0.0600 /" + Lang.RATES_LBL_MINUTES));
        assertEquals("United Kingdom", country.getSelectedItem());
        assertEquals("United Kingdom - Mobile", area.getSelectedItem().toString());
    }

    @Test
    public void numbersWithoutAreaOrRefusedByThePatternChangeNothing() {
        ActivityHome home = ratesPage("4165550105");
        Spinner country = home.findViewById(R.id.spnCountry);
        EditText number = home.findViewById(R.id.txtPhoneNumber);
        // The fragment in main_frame is read so the test can reach its timerPhoneChanged timer.
        FragmentRates rates = (FragmentRates) home.getSupportFragmentManager().findFragmentById(R.id.main_frame);

        // A lookup shows a dialog, so a newer dialog that is no longer showing means a lookup
        // started and ended.
        Dialog before = ShadowDialog.getLatestDialog();
        number.setText("011999123456789");   // no rate area starts with 999
        waitFor("the lookup", () -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
        // Position 0 is the placeholder, so no country was chosen.
        assertEquals(0, country.getSelectedItemPosition());

        Dialog after = ShadowDialog.getLatestDialog();
        number.setText("4420794601");   // the server would rate it, but it is neither North American nor 011/00
        AtomicBoolean paused = new AtomicBoolean();
        // A marker task on the fragment's own Timer; once it has run, the test treats the typing
        // pause as over.
        rates.timerPhoneChanged.schedule(new TimerTask() { public void run() { paused.set(true); } }, 750);
        waitFor("the typing pause", paused::get);
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog is still the latest, so no lookup was started for this number.
        assertSame(after, ShadowDialog.getLatestDialog());
        assertEquals(0, country.getSelectedItemPosition());
    }

    private ActivityHome ratesPage(String telNo) {
        ActivityHome home = signedInHome(telNo);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_CallRates, 0);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the countries", () -> ((Spinner) home.findViewById(R.id.spnArea)).getAdapter() != null);   // the placeholder's empty area list
        return home;
    }

    private static String items(Spinner s, int from) {
        StringBuilder sb = new StringBuilder();
        // Joins the items from position from to the end with ", "; for example items(s, 1) of
        // [placeholder, a, b] gives "[a, b]".
        for (int i = from; i < s.getCount(); i++) sb.append(i > from ? ", " : "").append(s.getItemAtPosition(i));
        return "[" + sb + "]";
    }

    /** Chooses an item (setSelection(int) would also tell the listener at once under Robolectric, so twice). */
    private static void select(Spinner s, String item) {
        // Selects every position whose text matches, so with duplicates the last one wins and with
        // no match the selection stays as it was.
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).toString().equals(item)) s.setSelection(i, true);
        // Idling the main looper delivers the selection to the spinner's listener.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
