/*
 * Signs in a number that has billing on file and opens Add Funds from the fourth tab. It checks
 * the amount list, the prefilled form and the two section toggles, then has each field refused in
 * turn. Next it checks an expired card and a declined charge. It reopens the page from the drawer,
 * makes the server accept payments, and checks that the charge succeeds, the new card is stored
 * only masked, the full number appears in no logged URL, and the balance shows after a relaunch.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;

import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import evviVel.Preferences.Lang;

/** Add Funds (tab 4 and the drawer): the card and billing form, its checks and the card charge. */
public class AddFundsTest extends AppTest {

    /**
     * Set by the test before page() is called, since page() reads the fragment from it.
     */
    private ActivityHome home;

    /** The Add Funds page once its country list and the stored billing info have been filled in. */
    private FragmentAddFunds page() {
        // The page counts as ready once the card name is filled from the stored billing info and
        // no progress dialog is still showing.
        waitFor("Add Funds", () -> home.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof FragmentAddFunds
                && ((FragmentAddFunds) home.getSupportFragmentManager().findFragmentById(R.id.main_frame)).txtCardName.length() > 0
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        return (FragmentAddFunds) home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    @SuppressWarnings("unchecked")
    private static void select(Spinner s, String item) {
        s.setSelection(((ArrayAdapter<String>) s.getAdapter()).getPosition(item));
    }

    @Test
    public void addFundsChecksEachFieldThenChargesTheCard() throws Exception {
        // Billing is stored before sign-in so the form opens prefilled.
        TopupTest.billingOnFile(server, server.register("4165551234"));
        home = signedInHome("4165551234");
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        FragmentAddFunds f = page();
        // Eight entries fit a range of 0 to 100 in Utils.getAmountList: 5, 10, 15, 20, 25, 50, 75
        // and 100.
        assertEquals(8, f.spnAmount.getCount());
        assertEquals("5.00 100.00", f.spnAmount.getItemAtPosition(0) + " " + f.spnAmount.getItemAtPosition(7));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The stored card is shown masked, keeping only its first and last digits.
        assertEquals("4***********1111 Ann Lee 01/" + (year + 2) + " 1 Main St Toronto Ontario M5V 2T6 Canada", String.join(" ",
                f.txtCardNumber.getText(), f.txtCardName.getText(), f.spnCarExpMonth.getSelectedItem() + "/" + f.spnCarExpYear.getSelectedItem(),
                f.txtBillingAddress.getText(), f.txtBillingCity.getText(), f.txtBillingProvince.getText(), f.txtBillingPostalCode.getText(),
                f.spnBillingCountry.getSelectedItem().toString()));
        assertTrue(shown(f.ll_CardInformation) && !shown(f.ll_BIllingAddress));
        f.btnBillingAddress.performClick();
        assertTrue(shown(f.ll_BIllingAddress) && !shown(f.ll_CardInformation));
        f.btnCardInformation.performClick();
        assertTrue(shown(f.ll_CardInformation) && !shown(f.ll_BIllingAddress));

        f.txtCardNumber.setText("5555555555554444");
        f.txtCardCVV.setText("123");
        // The arguments come in triples: a field, a value it must refuse and the message expected
        // for it.
        TopupTest.checks(f.btnChargeCreditCard, f.lblResultMessage, f.txtCardNumber, "5555 5555", Lang.FUNDS_MSG_INVALIDCARDNO,
                f.txtCardName, "", Lang.FUNDS_MSG_SELECTCARDNAME, f.txtCardName, "R2-D2", Lang.FUNDS_MSG_CARDNAME_INV,
                f.txtCardCVV, "12", Lang.FUNDS_MSG_FILLCVV, f.txtBillingAddress, "", Lang.FUNDS_MSG_FILLADDRESS,
                f.txtBillingAddress2, "#!", Lang.FUNDS_MSG_FILLADDRESS, f.txtBillingCity, "", Lang.FUNDS_MSG_FILLCITY,
                f.txtBillingProvince, "", Lang.FUNDS_MSG_FILLSTATE, f.txtBillingPostalCode, "M5V", Lang.FUNDS_MSG_POSTALCODE,
                f.txtEmailAddress, "ann@", Lang.FUNDS_MSG_EMAIL);
        // The last refusal is in the billing section, so that section is left open.
        assertTrue(shown(f.ll_BIllingAddress) && !shown(f.ll_CardInformation));   // the refused field's section opens
        f.txtCardCVV.setText("");
        // An empty CVV brings the card section back into view.
        f.btnChargeCreditCard.performClick();
        assertTrue(shown(f.ll_CardInformation) && !shown(f.ll_BIllingAddress));
        f.txtCardCVV.setText("123");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Calendar.MONTH is zero-based, hence the +1. In January, lastMonth is December of the
        // previous year, and its own year is used for that case.
        select(f.spnCarExpMonth, String.format(Locale.US, "%02d", lastMonth.get(Calendar.MONTH) + 1));
        select(f.spnCarExpYear, String.valueOf(lastMonth.get(Calendar.YEAR)));
        f.btnChargeCreditCard.performClick();
        assertEquals(Lang.FUNDS_MSG_EXP_DATE, f.lblResultMessage.getText().toString());
        // Any month of next year is in the future, so the date passes.
        select(f.spnCarExpYear, String.valueOf(year + 1));
        select(f.spnAmount, "10.00");
        f.btnChargeCreditCard.performClick();
        // The charge button is hidden once a result is shown.
        waitFor("the refusal", () -> !shown(f.btnChargeCreditCard));
        // The server declines until setAcceptPayments(true) further down.
        assertEquals("Your card payment of $10.00 was declined", f.lblResultMessage.getText().toString());
        assertEquals(Color.RED, f.lblResultMessage.getCurrentTextColor());

        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).select();
        // Leaving for the dialer and coming back through the drawer gives a new page, so the
        // earlier form state does not carry over.
        waitFor("the dialer", () -> home.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof FragmentDialer);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_AddFunds, 0);
        FragmentAddFunds again = page();
        again.txtCardCVV.setText("123");
        select(again.spnAmount, "10.00");
        server.setAcceptPayments(true);
        again.btnChargeCreditCard.performClick();
        waitFor("the payment", () -> !shown(again.btnChargeCreditCard));
        // A $10.00 payment leading to $15.00 means the balance was $5.00 before.
        assertEquals("Payment of $10.00 accepted. Your balance is $15.00", again.lblResultMessage.getText().toString());
        assertEquals(Color.rgb(30, 150, 30), again.lblResultMessage.getCurrentTextColor());
        // the new card was saved, and no URL carried it
        assertTrue(TopupTest.api(server, server.register("4165551234"), "ClientInfoGet.asp", "").contains("5***********4444"));
        assertTrue(server.accessLog().stream().noneMatch(l -> l.contains("5555555555554444")));
        launch();
        assertEquals("$ 15.00", text(follow(ActivityHome.class), R.id.txtBalance));
    }
}
