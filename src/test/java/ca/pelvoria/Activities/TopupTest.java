/*
 * Exercises mobile top-up from the home screen's top-up tab. The flow runs from FragmentTopup
 * (recipient, operator, amount) through FragmentBillingUpdate (card and address, or a card already
 * on file) to FragmentTopupConfirmation, which sends the top-up and shows the result. page waits
 * for each fragment in main_frame to be resumed with no progress dialog showing. api and
 * billingOnFile call the test server's API directly as another device of the same line would, to
 * store billing or past top-ups. History tests read the recent-transactions list and its
 * pull-to-refresh.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import apiserver.ApiServer;
import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import device.ContactsStore;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;

/** Mobile top-up from the top-up tab: operators and amounts, billing, confirmation, history. */
public class TopupTest extends AppTest {

    /**
     * The home activity of the current test, set by topupTab and read by page and contacts.
     */
    private ActivityHome home;

    private <T> T page(Class<T> cls) {
        // A page counts as ready only when main_frame holds a resumed fragment of that class and
        // no progress dialog is showing, so a page still loading is not returned.
        waitFor(cls.getSimpleName(), () -> cls.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.main_frame))
                && home.getSupportFragmentManager().findFragmentById(R.id.main_frame).isResumed()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        return cls.cast(home.getSupportFragmentManager().findFragmentById(R.id.main_frame));
    }

    @SuppressWarnings("unchecked")
    private static void select(Spinner s, String item) {
        // Selects by the adapter's position of the item text, so the spinner's adapter must be an
        // ArrayAdapter of strings.
        s.setSelection(((ArrayAdapter<String>) s.getAdapter()).getPosition(item));
    }

    /** The page of the top-up tab of a signed-in line. */
    private FragmentTopup topupTab(String telNo) {
        home = signedInHome(telNo);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        return page(FragmentTopup.class);
    }

    private static FragmentTopup recipient(FragmentTopup f, String number) {
        // Sets the recipient directly on the page's field and returns the same fragment so calls
        // can be chained.
        f.txtTopupNumber.setText(number);
        return f;
    }

    /** A request to the server's API as another device of the line would send it. */
    static String api(ApiServer server, ApiServer.Credentials c, String file, String query) throws Exception {
        try (var in = new URL(server.baseUrl() + "mobi/app/" + file + "?" + App.ApiBaseParams + "&CLID=" + c.clientId() + "&Key=" + c.userKey() + "&" + query).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    /** A card (expiring in January the year after next) and a billing address stored on the server for the line. */
    static void billingOnFile(ApiServer server, ApiServer.Credentials c) throws Exception {
        // CC_Exp is month then two-digit year: 01 followed by this year's last two digits plus 2,
        // so a year ending 26 gives 0128.
        api(server, c, "ClientInfoSet.asp", "CC_Name=Ann+Lee&CC_No=4111111111111111&CC_Exp=01" + (Calendar.getInstance().get(Calendar.YEAR) % 100 + 2)
                + "&CC_CVV=123&B_Address1=1+Main+St&B_City=Toronto&B_Province=Ontario&B_PostalCode=M5V+2T6&B_Country=Canada");
    }

    @Test
    public void topupFindsOperatorsAndChecksTheAmount() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsStore.install();
        ContactsStore.addContact(app.getContentResolver(), "Ravi", "mobile:+91 99123 45678");
        FragmentTopup f = recipient(topupTab("4165551234"), "011447700900123");
        // No operator serves this UK number, so the page shows the load failure with the server's
        // reason and keeps the recent transactions visible.
        assertEquals(Lang.TOPUP_MSG_FAILEDTOLOADOPERATORS + "\n\nNo top-up operator serves 011447700900123", dialogText());
        assertTrue(shown(f.ll_RecentTransactions));

        f.btnContactPicker.performClick();
        waitFor("the contacts", () -> contacts() != null && contacts().getCount() == 1);
        contacts().performItemClick(null, 0, 0);
        // The contact's +91 number is rewritten in the 011 international form with spaces removed.
        assertEquals("011919912345678", f.txtTopupNumber.getText().toString());
        waitFor("operators", () -> shown(f.ll_TopupInfo));
        // Three items: the select-operator placeholder and two operators.
        assertEquals(3, f.spnOperator.getCount());
        assertEquals(Lang.TOPUP_LBL_SELECTOPERATOR, f.spnOperator.getItemAtPosition(0));
        assertFalse(shown(f.ll_TopupDetails));

        // Position 2 is Jio, whose fixed amounts appear as three buttons and hide the free-amount
        // field.
        f.spnOperator.setSelection(2);
        waitFor("Jio's amounts", () -> f.gl_AmountOptions.getChildCount() == 3);
        assertFalse(shown(f.tlSendAmount));
        Button twenty = (Button) f.gl_AmountOptions.getChildAt(1);
        assertEquals("$20.00", twenty.getText().toString());
        twenty.performClick();
        assertEquals("INR 1601.94  (Tax incl: INR 244.36)", f.lblRecipientAmount.getText().toString());

        // Airtel takes a free amount within a range, so its buttons are removed and the range
        // appears as the hint.
        f.spnOperator.setSelection(1);
        waitFor("Airtel's free amount", () -> shown(f.tlSendAmount));
        assertEquals(0, f.gl_AmountOptions.getChildCount());
        assertEquals("Between $5.00 and $100.00", f.tlSendAmount.getHint().toString());
        f.btnProceed.performClick();
        // Proceeding without an amount is refused with a toast.
        assertEquals(Lang.TOPUP_MSG_AMOUNTREQUIRED, toast());
        f.txtSendAmount.setText("150");
        // 150 is above the range, so no recipient amount is shown.
        assertEquals("", f.lblRecipientAmount.getText().toString());
        f.btnProceed.performClick();
        assertEquals(Lang.TOPUP_MSG_ENTERVALIDAMOUNT + "\n\nBetween $5.00 and $100.00", toast());
        f.txtSendAmount.setText("50");
        // Within range the recipient amount appears, here INR 4004.85 for $50.
        assertEquals("INR 4004.85", f.lblRecipientAmount.getText().toString());
        f.btnProceed.performClick();
        // A valid amount moves on to the billing page with the amount carried over.
        assertEquals("$ 50.00", page(FragmentBillingUpdate.class).lblAmount.getText().toString());
    }

    private ListView contacts() {
        DialogFragment picker = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Contact_Picker");
        // Null while the picker is not added or its dialog not yet created; callers wait through
        // that.
        return picker == null || picker.getDialog() == null ? null : picker.getDialog().findViewById(R.id.lv_ContactList);
    }

    /** Each field given a wrong value in turn (the others right) is refused with its message. */
    static void checks(View button, TextView result, Object... fieldValueMessage) {
        // Arguments come in threes: field, wrong value, expected message. Each field is set wrong,
        // the button clicked and the message compared, then the field's previous text is put back,
        // so only one field is ever wrong. A count that is not a multiple of three throws.
        for (int i = 0; i < fieldValueMessage.length; i += 3) {
            EditText field = (EditText) fieldValueMessage[i];
            String good = field.getText().toString();
            field.setText((String) fieldValueMessage[i + 1]);
            button.performClick();
            assertEquals(fieldValueMessage[i + 2], result.getText().toString());
            field.setText(good);
        }
    }

    @Test
    public void billingAsksCardThenAddressAndQuotesTheTopup() {
        FragmentTopup f = recipient(topupTab("4165551234"), "011919812345678");
        waitFor("Airtel", () -> shown(f.ll_TopupDetails));
        f.txtSendAmount.setText("20");
        f.btnProceed.performClick();
        FragmentBillingUpdate b = page(FragmentBillingUpdate.class);
        // Without billing on file the flow starts at child 1, the card step, with the name field
        // prefilled.
        assertEquals(1, b.anmEditBilling.getDisplayedChild());
        assertEquals("Client 5001", b.txtCardName.getText().toString());

        b.txtCardNumber.setText("4111111111111111");
        b.txtCardName.setText("Ann Lee");
        b.txtCardCVV.setText("123");
        // lastMonth drives the expiry checks: two years ahead is valid, last month itself has
        // passed.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // A valid expiry is picked first so the other fields' checks hit their own messages.
        select(b.spnCarExpYear, String.valueOf(lastMonth.get(Calendar.YEAR) + 2));
        checks(b.btnBillingStep1, b.lblResultMessage1, b.txtCardNumber, "4111 1111 1111 1111", Lang.FUNDS_MSG_INVALIDCARDNO,
                b.txtCardName, "", Lang.FUNDS_MSG_SELECTCARDNAME, b.txtCardName, "R2-D2", Lang.FUNDS_MSG_CARDNAME_INV,
                b.txtCardCVV, "12", Lang.FUNDS_MSG_FILLCVV);
        select(b.spnCarExpMonth, String.format(Locale.US, "%02d", lastMonth.get(Calendar.MONTH) + 1));
        select(b.spnCarExpYear, String.valueOf(lastMonth.get(Calendar.YEAR)));
        b.btnBillingStep1.performClick();
        // Last month's month and year are in the past, so the card step refuses them as expired.
        assertEquals(Lang.FUNDS_MSG_EXP_DATE, b.lblResultMessage1.getText().toString());
        select(b.spnCarExpYear, String.valueOf(lastMonth.get(Calendar.YEAR) + 2));
        b.btnBillingStep1.performClick();
        // With a valid expiry the flow moves to child 2, the address step.
        assertEquals(2, b.anmEditBilling.getDisplayedChild());

        b.txtBillingAddress.setText("1 Main St");
        b.txtBillingCity.setText("Toronto");
        b.txtBillingProvince.setText("Ontario");
        b.txtBillingPostalCode.setText("M5V 2T6");
        select(b.spnBillingCountry, "Canada");
        checks(b.btnSaveBilling, b.lblResultMessage2, b.txtBillingAddress, "", Lang.FUNDS_MSG_FILLADDRESS,
                b.txtBillingAddress2, "#!", Lang.FUNDS_MSG_FILLADDRESS, b.txtBillingCity, "T0r0nt0", Lang.FUNDS_MSG_FILLCITY,
                b.txtBillingProvince, "", Lang.FUNDS_MSG_FILLSTATE, b.txtBillingPostalCode, "M5V", Lang.FUNDS_MSG_POSTALCODE,
                b.txtEmailAddress, "ann@", Lang.FUNDS_MSG_EMAIL);
        b.btnSaveBilling.performClick();
        FragmentTopupConfirmation c = page(FragmentTopupConfirmation.class);
        // The quote shows number, country, operator, charged amount, sent amount and transaction
        // id, here 7001.
        assertEquals("011919812345678 India Airtel 20.00 1601.94 INR 7001", String.join(" ", c.lblPhoneNumber.getText(),
                c.lblCountry.getText(), c.lblOperator.getText(), c.lblAmountCharged.getText(), c.lblSentAmount.getText(), c.lblTransId.getText()));
    }

    @Test
    public void confirmationWithCardOnFileSendsTheTopupOnlyWhenPaid() throws Exception {
        billingOnFile(server, server.register("4165551234"));
        FragmentTopup f = recipient(topupTab("4165551234"), "011917012345678");
        waitFor("Jio", () -> shown(f.ll_TopupDetails));
        f.gl_AmountOptions.getChildAt(1).performClick();
        f.btnProceed.performClick();
        FragmentBillingUpdate b = page(FragmentBillingUpdate.class);
        // With card and address already stored for the line, the billing page opens at child 0,
        // the charge step, showing the amount and the masked card.
        assertEquals(0, b.anmEditBilling.getDisplayedChild());
        assertEquals("$ 20.00 4***********1111", b.lblAmount.getText() + " " + b.lblCreditCardNo.getText());
        b.btnCharge.performClick();
        // Charging without a CVV is refused before anything is sent.
        assertEquals(Lang.FUNDS_MSG_FILLCVV, b.lblResultMessage.getText().toString());

        // First a declined payment, then an accepted one; between the two rounds the transaction
        // id moves from 7001 to 7002.
        for (boolean paid : new boolean[]{false, true}) {
            server.setAcceptPayments(paid);
            b.txt_CVV.setText("123");
            b.btnCharge.performClick();
            FragmentTopupConfirmation c = page(FragmentTopupConfirmation.class);
            assertEquals(String.join("|", "011917012345678", "India", "Jio", "1991", "20.00", "1601.94 INR", "1357.58", "244.36",
                    paid ? "7002" : "7001", "Ann Lee"), String.join("|", c.lblPhoneNumber.getText(), c.lblCountry.getText(),
                    c.lblOperator.getText(), c.lblCustService.getText(), c.lblAmountCharged.getText(), c.lblSentAmount.getText(),
                    c.lblAmountReceived.getText(), c.lblTax.getText(), c.lblTransId.getText(), c.lblName.getText()));
            c.btnConfirm.performClick();
            waitFor("the result", () -> shown(c.lblResult));
            assertEquals(paid ? "Top-up Successful.\n INR 1357.58 sent to 011917012345678.\nTax INR 244.36"
                    : "Your card payment of $20.00 was declined. The top-up was not sent.", c.lblResult.getText().toString());
            // Success is shown in green and a declined payment in red.
            assertEquals(paid ? Color.rgb(50, 150, 50) : Color.rgb(150, 50, 50), c.lblResult.getCurrentTextColor());
            // After the result, Confirm is hidden and Cancel becomes Close.
            assertEquals(View.GONE, c.btnConfirm.getVisibility());
            assertEquals(Lang.GEN_CLOSE, c.btnCancel.getText().toString());
            // Close returns to the billing page, which the next round uses.
            c.btnCancel.performClick();
            b = page(FragmentBillingUpdate.class);
        }
    }

    @Test
    public void historyListsTheLinesTopupsAndPullToRefreshFetchesNewerOnes() throws Exception {
        ApiServer.Credentials c = server.register("4165551234");
        server.register("919912345678");
        billingOnFile(server, c);
        server.setAcceptPayments(true);
        // Two top-ups made as another device of the line: one paid under payment id 7001, one
        // declined under 7002.
        topupOnServer(c, "011919812345678&SenderAmount=5.05&Amount=4.9029", 7001);
        server.setAcceptPayments(false);
        topupOnServer(c, "011919912345678&SenderAmount=5.01&Amount=4.8641", 7002);
        FragmentTopup f = topupTab("4165551234");
        waitFor("two top-ups", () -> f.lstRecentTransactions.getCount() == 2);
        // Newest first: the declined top-up, to the registered number shown as Client 5002, reads
        // Failed.
        assertEquals("Client 5002|Failed", row(f, 0));
        // A recipient without a name shows its number, and the amount shows as dollars sent > INR
        // received.
        assertEquals("011919812345678|$5.05 > INR 404.49", row(f, 1));

        server.setAcceptPayments(true);
        topupOnServer(c, "011919912345678&SenderAmount=5.01&Amount=4.8641", 7003);
        // The third top-up is fetched only by pulling the list down.
        pullDown(f.pullRefreshTransactions);
        // > 2: the reload the first fetch started (for contacts' names) may still be running and store it twice
        waitFor("the newer top-up", () -> f.lstRecentTransactions.getCount() > 2);
        assertEquals("Client 5002|$5.01 > INR 401.29", row(f, 0));
        View v = f.lstRecentTransactions.getAdapter().getView(0, null, f.lstRecentTransactions);
        long shownTime = new SimpleDateFormat("dd-MMM-yyyy  hh:mmaa", Locale.US)
                .parse(((TextView) v.findViewById(R.id.lblDateTime)).getText().toString()).getTime();
        // Parses the shown time in the list's format and requires it to be within two minutes of
        // now.
        assertTrue(Math.abs(shownTime - System.currentTimeMillis()) < 120000);
    }

    /** A top-up by Airtel quoted and confirmed through the server's API, as another device of the line would. */
    private void topupOnServer(ApiServer.Credentials c, String numberAndAmounts, long paymentId) throws Exception {
        // One order string is used twice: first as a quote with payment id 0 and unconfirmed, then
        // confirmed with the given payment id.
        String order = "MobileOperatorID=112&MobileNo=" + numberAndAmounts;
        api(server, c, "TopupCharge.asp", order + "&PaymentId=0&ConfirmedOrder=false");
        api(server, c, "TopupCharge.asp", order + "&PaymentId=" + paymentId + "&ConfirmedOrder=true");
    }

    private static String row(FragmentTopup f, int i) {
        View v = f.lstRecentTransactions.getAdapter().getView(i, null, f.lstRecentTransactions);
        // Reads a row as recipient name and status joined by |, the form the history checks
        // compare.
        return ((TextView) v.findViewById(R.id.lblRecipientName)).getText() + "|" + ((TextView) v.findViewById(R.id.lblStatus)).getText();
    }
}
