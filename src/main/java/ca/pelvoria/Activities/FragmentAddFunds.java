/*
 * Collects card and billing details to add funds to the user's account, then submits them and
 * charges the card. onCreateView finds the views, fills the spinners and starts a background load
 * of the country list. When that load finishes on the main thread, it calls loadValues to fill the
 * form with saved billing info. The charge button runs isValidated, then saveClientInfo sends the
 * billing data; chargeCreditCard runs only after that request returns ResultId "1". All of these
 * steps share the progDialog field, and each one replaces it with a new progress dialog.
 */
package ca.pelvoria.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ca.pelvoria.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import evviVel.Adapters.BillingInfo;
import evviVel.Adapters.CountryList;
import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.PageManager;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;
import evviVel.Utilities.ViewUtils;

public class FragmentAddFunds extends Fragment {

    Button btnCardInformation, btnBillingAddress, btnChargeCreditCard;

    /**
     * The single status line for both validation errors and server results; showResultMessage
     * shows it and picks its colours, and clearError hides it again.
     */
    TextView lblResultMessage;
    /**
     * Each layout only supplies a translated hint from Lang; the paired edit text in the next line
     * holds the value.
     */
    TextInputLayout tlEmailAddress, tlCardName, tlCardNumber, tlCardCVV, tlBillingAddress, tlBillingAddress2, tlBillingCity, tlBillingProvince, tlBillingPostalCode;
    /**
     * These fields are read by isValidated, and then read again as plain strings by
     * saveClientInfo.
     */
    TextInputEditText txtCardName, txtCardNumber, txtCardCVV, txtBillingAddress, txtBillingAddress2, txtBillingCity, txtBillingProvince, txtBillingPostalCode, txtEmailAddress;
    /**
     * The amount, expiry month and expiry year items are parsed as numbers later, so their
     * adapters must hold numeric text.
     */
    Spinner spnAmount, spnCarExpMonth, spnCarExpYear, spnBillingCountry;
    /**
     * Two collapsible sections; switchView keeps exactly one of them visible.
     */
    LinearLayout ll_CardInformation, ll_BIllingAddress;

    /**
     * Shared by every background step, and overwritten each time a step starts, so each step must
     * dismiss its dialog before the next one shows another.
     */
    private ProgressDialog progDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_add_funds, null);

        PageManager.setTitle(Lang.FUNDS_HEADING);

        btnCardInformation = (Button) view.findViewById(R.id.btnCardInformation);
        btnBillingAddress = (Button) view.findViewById(R.id.btnBillingAddress);
        btnChargeCreditCard = (Button) view.findViewById(R.id.btnChargeCreditCard);
        lblResultMessage = (TextView) view.findViewById(R.id.lblResultMessage);

        ll_CardInformation = (LinearLayout) view.findViewById(R.id.ll_CardInformation);
        ll_BIllingAddress = (LinearLayout) view.findViewById(R.id.ll_BIllingAddress);

        tlCardName = (TextInputLayout) view.findViewById(R.id.tlCardName);
        tlCardNumber = (TextInputLayout) view.findViewById(R.id.tlCardNumber);
        tlCardCVV = (TextInputLayout) view.findViewById(R.id.tlCardCVV);
        tlBillingAddress = (TextInputLayout) view.findViewById(R.id.tlBillingAddress);
        tlBillingAddress2 = (TextInputLayout) view.findViewById(R.id.tlBillingAddress2);
        tlBillingCity = (TextInputLayout) view.findViewById(R.id.tlBillingCity);
        tlBillingProvince = (TextInputLayout) view.findViewById(R.id.tlBillingProvince);
        tlBillingPostalCode = (TextInputLayout) view.findViewById(R.id.tlBillingPostalCode);
        tlEmailAddress = (TextInputLayout) view.findViewById(R.id.tlEmailAddress);

        txtCardName = (TextInputEditText) view.findViewById(R.id.txtCardName);
        txtCardNumber = (TextInputEditText) view.findViewById(R.id.txtCardNumber);
        txtCardCVV = (TextInputEditText) view.findViewById(R.id.txtCardCVV);
        txtBillingAddress = (TextInputEditText) view.findViewById(R.id.txtBillingAddress);
        txtBillingAddress2 = (TextInputEditText) view.findViewById(R.id.txtBillingAddress2);
        txtBillingCity = (TextInputEditText) view.findViewById(R.id.txtBillingCity);
        txtBillingProvince = (TextInputEditText) view.findViewById(R.id.txtBillingProvince);
        txtBillingPostalCode = (TextInputEditText) view.findViewById(R.id.txtBillingPostalCode);
        txtEmailAddress = (TextInputEditText) view.findViewById(R.id.txtEmailAddress);

        spnAmount = (Spinner) view.findViewById(R.id.spnAmount);
        spnCarExpMonth = (Spinner) view.findViewById(R.id.spnCarExpMonth);
        spnCarExpYear = (Spinner) view.findViewById(R.id.spnCarExpYear);
        spnBillingCountry = (Spinner) view.findViewById(R.id.spnBillingCountry);

        btnCardInformation.setText(Lang.FUNDS_CARDINFO);
        btnBillingAddress.setText(Lang.FUNDS_BILLING_INFO);
        btnChargeCreditCard.setText(Lang.FUNDS_CHARGECREDITCARD);

        tlCardName.setHint(Lang.FUNDS_CARDNAME);
        tlCardNumber.setHint(Lang.FUNDS_CARDNO);
        tlCardCVV.setHint(Lang.FUNDS_CVV);
        tlBillingAddress.setHint(Lang.FUNDS_ADDRESS1);
        tlBillingAddress2.setHint(Lang.FUNDS_ADDRESS2);
        tlBillingCity.setHint(Lang.FUNDS_CITY);
        tlBillingProvince.setHint(Lang.FUNDS_PROVINCE);
        tlBillingPostalCode.setHint(Lang.FUNDS_POSTALCODE);
        tlEmailAddress.setHint(Lang.FUNDS_EMAIL);

        LinearLayout ll_Background = (LinearLayout) view.findViewById(R.id.ll_Background);
        ll_Background.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));

        btnCardInformation.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
        btnBillingAddress.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
        ViewUtils.setBackgroundTint(btnChargeCreditCard, UiColors.getColor(UiColors.INPUT_BUTTON), PorterDuff.Mode.SRC_ATOP);

        // setDropDowns needs the spinners looked up above, and it also starts the country load,
        // which later fills in the saved values.
        setDropDowns();
        setListeners();

        // The card section starts open and the billing section closed.
        switchView(false);

        FireBase_Analytics.setScreen(getActivity(), "Add Funds", this.getClass().getSimpleName());

        return view;
    }

    /**
     * The two section buttons only toggle visibility; the charge button is the only one that
     * starts network work.
     */
    private void setListeners() {
        btnCardInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView(false);
            }
        });

        btnBillingAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView(true);
            }
        });

        btnChargeCreditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless every check passes; isValidated has already shown the
                // first failure message.
                if (isValidated()) {
                    saveClientInfo();
                }
            }
        });
    }

    /**
     * true shows the billing section and false shows the card section; the open and close icons on
     * both buttons are swapped to match.
     */
    private void switchView(boolean showBillingInfo) {
        if (showBillingInfo) {
            showView(ll_BIllingAddress);
            hideView(ll_CardInformation);
            btnBillingAddress.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list_open, 0, 0, 0);
            btnCardInformation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list_close, 0, 0, 0);
        } else {
            showView(ll_CardInformation);
            hideView(ll_BIllingAddress);
            btnCardInformation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list_open, 0, 0, 0);
            btnBillingAddress.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list_close, 0, 0, 0);
        }
    }

    /**
     * GONE takes the section out of the layout, so the visible one moves up into its space.
     */
    private void hideView(View v) {
        v.setVisibility(View.GONE);
    }

    private void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    private void setDropDowns() {
        // Two-digit strings keep the spinner position equal to the month minus one, and let
        // saveClientInfo join month and year into a four-character MMYY expiry.
        String[] arrMonths = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, arrMonths);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCarExpMonth.setAdapter(adapter);

        // The year items are parsed with Integer.parseInt in isValidated and cut to their last two
        // characters in saveClientInfo, so each must be a full numeric year.
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, Utils.getYearsList(1, 12));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCarExpYear.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, Utils.getAmountList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnAmount.setAdapter(adapter);

        setCountryList();
    }

    private void setCountryList() {
        // A new single-thread executor is created on every call and shut down once its one task
        // is queued, so its thread ends with that task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // Shown on the main thread before the task is queued; it is dismissed only inside the
        // posted runnable.
        progDialog = Utils.showProgress(getActivity());
        executor.execute(new Runnable() {
            @Override
            public void run() {

                // ...bg work here ...
                String[] sCountries = CountryList.getInstance().List;
                // The list is read on the worker thread, but the adapter is built and set on the
                // main thread through the main-looper handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // UI Thread work here
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, sCountries);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spnBillingCountry.setAdapter(adapter);
                        }
                        catch (Exception ex) {
                            Logging.logError("FragmentAddFunds.getCountryList.problem loading countries", ex);
                        } finally {
                            // The dialog is dismissed before loadValues runs, because loadValues
                            // stores a new dialog in progDialog; in the other order this dialog
                            // would stay on screen with no reference left to dismiss it.
                            if (progDialog.isShowing()) {
                                progDialog.dismiss();
                            }

                            // Runs in finally, so saved values are loaded even if the country list
                            // failed, and always after the country adapter is set, so the saved
                            // country can be found in it.
                            loadValues();
                        }
                    }
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Reads the saved billing record on a worker thread, then writes each field on the main
     * thread; any failure while filling sends the user away from this page.
     */
    private void loadValues() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        progDialog = Utils.showProgress(getActivity());
        executor.execute(() -> {
            // ...bg work here ...
            BillingInfo info = BillingInfo.getInstance();
            handler.post(() -> {
                try {
                    txtCardNumber.setText(info.CardNumber);

                    txtCardName.setText(info.CardName);

                    // The expiry is kept as MMYY; for "0727", month "07" selects position 6 and
                    // year "20" + "27" looks up "2027". Any other length leaves both spinners as
                    // they are.
                    if (info.CardExpiry.length() == 4) {
                        spnCarExpMonth.setSelection(Integer.valueOf(info.CardExpiry.substring(0, 2)) - 1);
                        // getPosition returns -1 when the year is not in the list. That happens
                        // when the stored year falls outside the range built in setDropDowns; the
                        // spinner then keeps its first year, which the expiry check refuses.
                        int year = ((ArrayAdapter) spnCarExpYear.getAdapter()).getPosition("20" + info.CardExpiry.substring(2));
                        if (year >= 0) spnCarExpYear.setSelection(year);
                    }

                    txtBillingAddress.setText(info.Address);
                    txtBillingAddress2.setText(info.Address2);
                    txtBillingCity.setText(info.City);
                    txtBillingProvince.setText(info.Province);
                    txtBillingPostalCode.setText(info.PostalCode);
                    txtEmailAddress.setText(info.Email);
                    // An empty or unknown saved country leaves the spinner on its first entry.
                    if (!info.Country.isEmpty()) {
                        int country = ((ArrayAdapter) spnBillingCountry.getAdapter()).getPosition(info.Country);
                        if (country >= 0) spnBillingCountry.setSelection(country);
                    }
                } catch (Exception ex) {
                    // The dialog's OK button moves to the dialer page instead of leaving a
                    // half-filled form.
                    Utils.showDialog(getContext(), Lang.GEN_NOSERVER_CHECKINTERNET, Lang.GEN_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            PageManager.setPage(PageManager.PAGE.DIALER);
                        }
                    }, "", null);
                } finally {
                    if (progDialog.isShowing()) {
                        progDialog.dismiss();
                    }
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Checks the fields in form order and stops at the first failure, so only one error shows at a
     * time; each failure returns the false that setError gives back.
     */
    private boolean isValidated() {

        // A number containing "****" is the masked saved card and skips the pattern check;
        // saveClientInfo then sends it as empty.
        if (!txtCardNumber.getText().toString().contains("****") &&
                !txtCardNumber.getText().toString().matches(Utils.PATTERN_CREDIT_CARD)) {
            return setError(txtCardNumber, Lang.FUNDS_MSG_INVALIDCARDNO, Utils.PATTERN_CREDIT_CARD);
        }

        if (txtCardName.getText().toString().isEmpty()) {
            return setError(txtCardName,  Lang.FUNDS_MSG_SELECTCARDNAME,"");
        }
        else if (!txtCardName.getText().toString().matches(Utils.PATTERN_NAME)) {
            return setError(txtCardName, Lang.FUNDS_MSG_CARDNAME_INV, Utils.PATTERN_NAME);
        }

        // A year before the current one fails at once; only the current year goes on to the month
        // check.
        if (Integer.parseInt(spnCarExpYear.getSelectedItem().toString()) < Calendar.getInstance().get(Calendar.YEAR)) {
            return setError(null,  Lang.FUNDS_MSG_EXP_DATE,"");
        }
        else if (Integer.valueOf(spnCarExpYear.getSelectedItem().toString()).equals(Calendar.getInstance().get(Calendar.YEAR))) {
            // Calendar.MONTH counts from 0, so in May it is 4: picking "04" gives 4 <= 4 and
            // fails, while "05" passes. Any month before the current one is refused, and the
            // current month is allowed.
            if (Integer.parseInt(spnCarExpMonth.getSelectedItem().toString()) <= Calendar.getInstance().get(Calendar.MONTH)) {
                return setError(null,  Lang.FUNDS_MSG_EXP_DATE,"");
            }
        }

        // The security code must be exactly 3 or 4 digits; the same regex is passed on so that the
        // error clears once the input matches.
        if (!txtCardCVV.getText().toString().matches("^\\d{3,4}$")) {
            return setError(txtCardCVV,  Lang.FUNDS_MSG_FILLCVV,"^\\d{3,4}$");
        }

        if (!txtBillingAddress.getText().toString().matches(Utils.PATTERN_ADDRESS)) {
            return setError(txtBillingAddress,  Lang.FUNDS_MSG_FILLADDRESS,Utils.PATTERN_ADDRESS);
        }
        // The second address line is optional and is checked only when it has text.
        if (!txtBillingAddress2.getText().toString().isEmpty() &&
                !txtBillingAddress2.getText().toString().matches(Utils.PATTERN_ADDRESS)) {
            return setError(txtBillingAddress2,  Lang.FUNDS_MSG_FILLADDRESS,Utils.PATTERN_ADDRESS);
        }

        if (!txtBillingCity.getText().toString().matches(Utils.PATTERN_NAME)) {
            return setError(txtBillingCity,  Lang.FUNDS_MSG_FILLCITY,Utils.PATTERN_NAME);
        }

        if (!txtBillingProvince.getText().toString().matches(Utils.PATTERN_NAME)) {
            return setError(txtBillingProvince,  Lang.FUNDS_MSG_FILLSTATE,Utils.PATTERN_NAME);
        }

        if (!txtBillingPostalCode.getText().toString().matches(Utils.PATTERN_POSTAL_ZIP)) {
            return setError(txtBillingPostalCode,  Lang.FUNDS_MSG_POSTALCODE,Utils.PATTERN_POSTAL_ZIP);
        }

        // Email is optional too; only a non-empty value must match the email pattern.
        if (!txtEmailAddress.getText().toString().isEmpty() &&
            !txtEmailAddress.getText().toString().matches(Utils.PATTERN_EMAIL)) {

            return setError(txtEmailAddress,  Lang.FUNDS_MSG_EMAIL,Utils.PATTERN_EMAIL);
        }

        // Reached only when every check passed; it hides any message left from an earlier failed
        // attempt.
        clearError();

        return true;
    }
    /**
     * Always returns false so that callers can write return setError(...). A null control, used
     * for the expiry spinners, shows only the message line.
     */
    private boolean setError(EditText txtControl, String sMessage, String sPattern) {
        showResultMessage(sMessage, true);
        if (txtControl != null) {
            txtControl.setError(sMessage);
            txtControl.requestFocus();
            // A new watcher is added on every failure; each one removes itself once its own
            // clearing condition is met.
            txtControl.addTextChangedListener(new ErrorClearWatcher(txtControl, sPattern));

            // Card number, name and CVV live in the card section, so that section is opened; every
            // other field is in the billing section.
            if (txtControl.equals(txtCardNumber) || txtControl.equals(txtCardName) || txtControl.equals(txtCardCVV)) {
                switchView(false);
            }
            else {
                switchView(true);
            }
        }
        return false;
    }
    /**
     * Red on pink for errors and green on light green otherwise; the label is made visible in both
     * cases.
     */
    private void showResultMessage(String message, boolean isError) {
        lblResultMessage.setText(message);
        lblResultMessage.setVisibility(View.VISIBLE);
        if (isError) {
            lblResultMessage.setTextColor(Color.RED);
            lblResultMessage.setBackgroundColor(Color.rgb(255, 200, 200));
        }
        else {
            lblResultMessage.setTextColor(Color.rgb(30, 150, 30));
            lblResultMessage.setBackgroundColor(Color.rgb(200, 255, 200));
        }
    }
    private void clearError() {
        lblResultMessage.setText("");
        lblResultMessage.setVisibility(View.GONE);
    }
    /**
     * Clears a field's error as the user types. With a pattern it waits until the whole text
     * matches; with an empty pattern the first edit clears it.
     */
    private class ErrorClearWatcher implements TextWatcher {
        private String mPattern;
        private EditText mEditText;

        public ErrorClearWatcher(EditText editText, String pattern) {
            mEditText = editText;
            mPattern = pattern;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
        @Override
        public void afterTextChanged(Editable editable) {
            // An empty pattern comes from the required-field check on the card name, where any
            // change counts as a fix.
            if (!mPattern.isEmpty()) {
                if (editable.toString().matches(mPattern)) {

                    mEditText.setError(null);
                    mEditText.removeTextChangedListener(this);

                    clearError();
                }
            }
            else {
                mEditText.setError(null);
                mEditText.removeTextChangedListener(this);

                clearError();
            }
        }
    }

    /**
     * Every value is read from the views on the main thread before the task starts, so
     * doInBackground works only on these captured strings.
     */
    private void saveClientInfo(){
        String mCardName = txtCardName.getText().toString();
        String mAddress = txtBillingAddress.getText().toString();
        String mAddress2 = txtBillingAddress2.getText().toString();
        String mCity = txtBillingCity.getText().toString();
        String mProvince = txtBillingProvince.getText().toString();
        String mPostalCode = txtBillingPostalCode.getText().toString();
        String mEmail = txtEmailAddress.getText().toString();
        String mSecurityCode = txtCardCVV.getText().toString();
        // A masked number becomes an empty string, so the real digits are never taken from the
        // masked text.
        String mCardNo = txtCardNumber.getText().toString().contains("****") ? "" : txtCardNumber.getText().toString();
        String mCountry = spnBillingCountry.getSelectedItem().toString();
        // Builds MMYY: month "07" and year "2027" give "07" + "27" = "0727", the same format that
        // loadValues parses.
        String mCardExpiry = (spnCarExpMonth.getSelectedItem().toString() +
                spnCarExpYear.getSelectedItem().toString().substring(2));

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                progDialog = Utils.showProgress(getActivity());
            }
            @Override
            protected String doInBackground(Void... voids) {
                // The payment-info analytics event is logged before the request, whether or not
                // the request succeeds.
                FireBase_Analytics.addPaymentInfo();
                return MobileAPI.clientInfoSet(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo(),
                        mCardName, mAddress, mAddress2, mCity, mProvince, mPostalCode, mCountry, mEmail, mCardNo, mCardExpiry, mSecurityCode);
            }
            @Override
            protected void onPostExecute(String sValue) {

                Logging.logDebug("FragmentAddFunds.saveClientInfo", "Server Response: " + sValue);

                if (progDialog.isShowing()) {
                    progDialog.dismiss();
                }

                // A null or empty reply is treated as no connection; a reply that does not parse
                // as XML gets its own message.
                if (sValue != null && !sValue.isEmpty()) {
                    Document xmlDoc = Utils.getXmlDocument(sValue);
                    if (xmlDoc != null) {

                        // billing info saved; go on to charge the card
                        Node node = xmlDoc.getElementsByTagName("ResultId").item(0);
                        String sResultId = node.getTextContent();
                        // Only a ResultId of exactly "1" goes on to the charge; any other value
                        // shows a generic retry message.
                        if (sResultId.equals("1")) {
                            chargeCreditCard();
                        } else {
                            showResultMessage(Lang.GEN_PROBLEM_PROCESSING + ". " + Lang.GEN_CHECK_INPUT_RETRY, true);
                        }
                    } else {
                        showResultMessage(Lang.GEN_INVALID_SERVER_RESPONSE, true);
                    }
                } else {
                    showResultMessage(Lang.GEN_NOSERVER_CHECKINTERNET, true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends a charge for the selected amount; it is called only after saveClientInfo receives
     * ResultId "1".
     */
    private void chargeCreditCard() {
        // Read on the main thread and captured for doInBackground; the spinner text must parse as
        // a float.
        float mAmount = Float.valueOf(spnAmount.getSelectedItem().toString());
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                progDialog = Utils.showProgress(getActivity());
            }
            @Override
            protected String doInBackground(Void... voids) {
                return MobileAPI.creditCardCharge(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getUserName(), mAmount);
            }
            @Override
            protected void onPostExecute(String sValue) {

                Logging.logDebug("FragmentAddFunds.saveClientInfo", "Server Response: " + sValue);

                if (progDialog.isShowing()) {
                    progDialog.dismiss();
                }

                if (sValue != null && !sValue.isEmpty()) {
                    Document xmlDoc = Utils.getXmlDocument(sValue);
                    if (xmlDoc != null) {

                        Node node = xmlDoc.getElementsByTagName("ResultId").item(0);
                        String sResultId = node.getTextContent();
                        // On success and on failure, the server's ResultStr is shown; only the
                        // colour differs.
                        if (sResultId.equals("1")) {
                            node = xmlDoc.getElementsByTagName("ResultStr").item(0);
                            String sResultMessage = node.getTextContent();
                            showResultMessage(sResultMessage, false);
                            // The currency is CAD when the selected country equals "CANADA" in any
                            // letter case, and USD for every other country.
                            FireBase_Analytics.sendPurchase("AddFund",spnBillingCountry.getSelectedItem().toString().toUpperCase().equals("CANADA")?"CAD":"USD",String.valueOf(mAmount),"0");
                         } else {
                            node = xmlDoc.getElementsByTagName("ResultStr").item(0);
                            String sResultMessage = node.getTextContent();
                            showResultMessage(sResultMessage, true);
                        }

                        // Hidden after any reply that parses as XML, whether it succeeded or not.
                        // A missing or unreadable reply leaves the button visible, so the user can
                        // try again.
                        btnChargeCreditCard.setVisibility(View.GONE);

                    } else {
                        showResultMessage(Lang.GEN_INVALID_SERVER_RESPONSE, true);
                    }
                } else {
                    showResultMessage(Lang.GEN_NOSERVER_CHECKINTERNET, true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
