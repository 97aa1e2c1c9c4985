/*
 * Lets the user look up a per-minute calling rate, either by choosing a country and then an area
 * from two spinners or by entering or picking a phone number. onCreateView wires the widgets,
 * applies language strings and colours, and starts a background request whose reply fills the
 * country spinner. Choosing a country loads that country's areas and rates into the area spinner,
 * and choosing an area formats its rate into lblRate. A typed number (after a 750 ms pause) or a
 * contact's number is sent to a lookup that returns its country and area, which then move the
 * spinners. The fields lstCountries, lstAreas, progDialog and AutoSelectArea carry state between
 * these asynchronous steps, whose callbacks all run on the UI thread.
 */
package ca.pelvoria.Activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ca.pelvoria.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import evviVel.Adapters.NameValueObject;
import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.PageManager;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

/**
 * Fragment to display the calling rates to the user for all the countries and areas supported by our provider.
 */

public class FragmentRates extends Fragment implements FragmentContactPickerDialog.ContactPickerListener {

    /**
     * Shared by all three background tasks: each onPreExecute replaces it, so each onPostExecute
     * dismisses whichever dialog was shown most recently.
     */
    private ProgressDialog progDialog;
    Spinner spnCountry;
    Spinner spnArea;
    ImageButton btnContactPicker;
    TextInputEditText txtPhoneNumber;
    TextInputLayout tlPhoneNumber;
    TextView lblByNumber;
    TextView lblByArea;
    TextView lblCountry;
    TextView lblArea;
    TextView lblYourRate;
    TextView lblRate;
    /**
     * Set in onCreateView so the anonymous click listener, where this means the listener, can hand
     * this fragment to the contact picker.
     */
    private FragmentRates _instance;
    /**
     * Index 0 is always the placeholder entry, so a spinner position equals a list index;
     * getPhoneArea also finds countries here by name.
     */
    private ArrayList<String> lstCountries;
    /**
     * Rebuilt for every country: each entry pairs an area with its rate string, and the
     * placeholder at index 0 carries an empty value.
     */
    private ArrayList<NameValueObject> lstAreas;
    /**
     * Last number sent to getPhoneArea; repeated requests for the same number are skipped, and
     * onResume resets it so the number can be looked up again.
     */
    private String LastSearchedNumber = "";
    /**
     * Area to select once the next area list has loaded; an empty string means none is pending.
     */
    private String AutoSelectArea = "";
    /**
     * Debounce timer for typed numbers; it is replaced on every qualifying edit and cancelled in
     * onPause.
     */
    Timer timerPhoneChanged;

    public FragmentRates() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.frag_rates, null);
        PageManager.setTitle(Lang.RATES_HEADING);
        _instance = this;

        //Reference to all the UI widgets
        lblByNumber = myView.findViewById(R.id.lblByNumber);
        lblByArea = myView.findViewById(R.id.lblByArea);
        lblCountry = myView.findViewById(R.id.lblCountry);
        lblArea = myView.findViewById(R.id.lblArea);
        lblYourRate = myView.findViewById(R.id.lblYourRate);
        lblRate = myView.findViewById(R.id.lblRate);
        txtPhoneNumber = myView.findViewById(R.id.txtPhoneNumber);
        tlPhoneNumber = myView.findViewById(R.id.tlPhoneNumber);
        btnContactPicker = myView.findViewById(R.id.btnContactPicker);
        spnCountry = myView.findViewById(R.id.spnCountry);
        spnArea = myView.findViewById(R.id.spnArea);

        //Applying language
        tlPhoneNumber.setHint(Lang.RATES_LBL_INTLNO);
        lblByNumber.setText(Lang.RATES_LBL_BYNUMBER);
        lblByArea.setText(Lang.RATES_LBL_BYAREA);
        lblCountry.setText(Lang.RATES_LBL_COUNTRY);
        lblArea.setText(Lang.RATES_LBL_AREA);
        lblYourRate.setText(Lang.RATES_LBL_YOURRATE);
        lblRate.setText("$0.00 /" + Lang.RATES_LBL_MINUTES);

        //Applying colors
        ((FrameLayout) myView.findViewById(R.id.ll_Background)).setBackgroundColor(UiColors.getColor(UiColors.CANVAS));
        ((FrameLayout) myView.findViewById(R.id.fl_Result)).setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
        lblByArea.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
        lblByNumber.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));

        txtPhoneNumber.addTextChangedListener(phoneNumberChangeListener);

        btnContactPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageManager.showContactPicker(_instance, "Contact_Picker");
            }
        });

        // The country spinner gets its adapter and selection listener only when this request's
        // reply arrives.
        setCountryList();

        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
        FireBase_Analytics.setScreen(getActivity(), "Rates", getClass().getSimpleName());

        // Clearing the text fires afterTextChanged, which cancels any pending timer and then
        // returns because the length 0 is not more than 9.
        txtPhoneNumber.setText("");
        LastSearchedNumber = "";
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a pending debounced lookup from firing after the fragment has left the screen.
        if (timerPhoneChanged != null)
            timerPhoneChanged.cancel();
    }

    @Override
    public void onContactPhoneSelection(String Name, String Phone) {
        // Example: "+14165550000" becomes "14165550000" and "+442071234567" becomes
        // "011442071234567". setText also schedules the debounce timer, but the direct
        // getPhoneArea call below records LastSearchedNumber first, so the timer's later call for
        // the same text returns early.
        if (Phone != null && !Phone.isEmpty()) {
            //Replace +1 with 1 and any other + with 011.
            String cNumber = Phone.replace("+1", "1").replace("+", "011");
            txtPhoneNumber.setText(cNumber);

            if (cNumber.matches(Utils.PATTERN_PHONE_NO))
                getPhoneArea(cNumber);
        }
        Logging.logDebug("FragmentRates.onContactPhoneSelection", "Selected number is... " + Phone);
    }


    //The method which will make the asynctask to get the list of countries available in our system to provide the rates for
    private void setCountryList() {
        // onPreExecute runs on the UI thread before the request, so the placeholder is always the
        // first entry when the country names are appended.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                progDialog = Utils.showProgress(getActivity());
                lstCountries = new ArrayList<>();
                lstCountries.add("---  " + Lang.RATES_OPT_PLEASESELECT + "  ---");
            }

            @Override
            protected String doInBackground(Void... p) {
                return MobileAPI.CallingCountryList(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo());
            }

            @Override
            protected void onPostExecute(String rawData) {
                Logging.logDebug("FragmentRates.getCountryList", "Server Response: " + rawData);
                //Parsing the xml string into xml document so that we can read the contents
                Document xmlDoc = Utils.getXmlDocument(rawData);

                // Dismissed before parsing, so it closes even when parsing throws.
                if (progDialog.isShowing())
                    progDialog.dismiss();

                // Any exception, including one from a Country element without a CountryName child,
                // skips the adapter setup below, so the country spinner stays empty.
                try {
                    NodeList rCountries = xmlDoc.getElementsByTagName("Country");
                    for (int i = 0; i < rCountries.getLength(); i++) {
                        lstCountries.add(((Element) rCountries.item(i)).getElementsByTagName("CountryName").item(0).getTextContent());
                    }

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, lstCountries);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spnCountry.setAdapter(dataAdapter);
                    // One listener serves both spinners; onItemSelected tells them apart by
                    // comparing the parent view.
                    spnCountry.setOnItemSelectedListener(AdapterSelectionListener);

                } catch (Exception ex) {
                    Logging.logError("FragmentRates.getCountryList.Invalid Server Response", ex);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //The method which will make the asynctask to get area rates for a specific country
    private void getAreaRates(String countryName) {

        // An empty countryName, sent for the placeholder, makes no network call and leaves the
        // area list with only its placeholder.
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                progDialog = Utils.showProgress(getActivity());
                lstAreas = new ArrayList<>();
                lstAreas.add(new NameValueObject("---  " + Lang.RATES_OPT_PLEASESELECT + "  ---", ""));
            }

            @Override
            protected String doInBackground(String... p) {
                String response = "";
                // Skipping the call for an empty name returns "", which onPostExecute treats as
                // "nothing to parse".
                if (!p[0].isEmpty()) {
                    response = MobileAPI.callingRates(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo(), p[0], UserPref.getCallType());
                }

                return response;
            }

            @Override
            protected void onPostExecute(String rawData) {
                //Only if the response of server is non empty
                if (!rawData.isEmpty()) {
                    Logging.logDebug("FragmentRates.getAreaRates", "Server Response: " + rawData);
                    //Parsing the xml string into xml document so that we can read the contents
                    Document xmlDoc = Utils.getXmlDocument(rawData);

                    try {
                        NodeList rAreas = xmlDoc.getElementsByTagName("RateArea");
                        for (int i = 0; i < rAreas.getLength(); i++) {
                            Element rArea = (Element) rAreas.item(i);
                            lstAreas.add(new NameValueObject(rArea.getElementsByTagName("Area").item(0).getTextContent(), rArea.getElementsByTagName("Rate").item(0).getTextContent()));
                        }
                    } catch (Exception ex) {
                        Logging.logError("FragmentRates.getAreaRates.Invalid Server Response", ex);
                    }
                }
                // Dismissed whether the reply was empty, parsed or failed.
                if (progDialog.isShowing())
                    progDialog.dismiss();

                // The adapter is rebuilt even after an empty or failed reply, so the previous
                // country's areas never remain visible.
                ArrayAdapter<NameValueObject> dataAdapter = new ArrayAdapter<NameValueObject>(getContext(), android.R.layout.simple_spinner_item, lstAreas);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnArea.setAdapter(dataAdapter);
                spnArea.setOnItemSelectedListener(AdapterSelectionListener);

                // Applied only after the new adapter is in place, so setArea's index matches the
                // new list; clearing it means a later manual country change does not reuse the
                // area.
                if (!AutoSelectArea.isEmpty()) {
                    setArea(AutoSelectArea);
                    AutoSelectArea = "";
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, countryName);
    }

    //Method which will set the area pass in argument.
    private void setArea(String selectedAreaName) {
        // Linear search comparing each entry's toString with the name; the first match is selected
        // with animation, and no match leaves the selection unchanged. List index equals spinner
        // position because the adapter wraps this same list.
        for (int i = 0; i < lstAreas.size(); i++) {
            if (lstAreas.get(i).toString().equals(selectedAreaName)) {
                // The selection event that follows is what updates lblRate through
                // AdapterSelectionListener.
                spnArea.setSelection(i, true);
                break;
            }
        }
    }

    private void getPhoneArea(String phoneNumber) {
        // Example: after a contact number has been looked up directly, the debounce timer firing
        // for that same text stops here without a request.
        if (phoneNumber.equals(LastSearchedNumber))
            return;
        // Recorded before the request, so a failed lookup is not retried for this number until the
        // text changes or onResume resets the field.
        LastSearchedNumber = phoneNumber;
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                progDialog = Utils.showProgress(getActivity());
            }

            @Override
            protected String doInBackground(String... p) {
                return MobileAPI.phoneAreaGet(UserPref.getClientId(), UserPref.getClientKey(), p[0]);
            }

            @Override
            protected void onPostExecute(String rawData) {
                //Only if the response of server is non empty
                if (!rawData.isEmpty()) {
                    Logging.logDebug("FragmentRates.getPhoneArea", "Server Response: " + rawData);
                    //Parsing the xml string into xml document so that we can read the contents
                    Document xmlDoc = Utils.getXmlDocument(rawData);
                    try {
                        NodeList rAreas = xmlDoc.getElementsByTagName("CallArea");
                        // Acts only on exactly one CallArea; zero or several leave both spinners
                        // as they are.
                        if (rAreas.getLength() == 1) {
                            Element rArea = (Element) rAreas.item(0);
                            String Country = rArea.getElementsByTagName("Country").item(0).getTextContent();
                            String Area = rArea.getElementsByTagName("Area").item(0).getTextContent();

                            //Check the selected country is same as received.
                            if (spnCountry.getSelectedItem().equals(Country))
                                setArea(Area);
                            else if (lstCountries.indexOf(Country) >= 0) {
                                AutoSelectArea = Area;
                                // A different country arrived, so the area is parked in
                                // AutoSelectArea and the country spinner is moved. That selection
                                // triggers getAreaRates, whose onPostExecute applies the parked
                                // area once the new area list is loaded. A country that is not in
                                // the list changes nothing.
                                spnCountry.setSelection(lstCountries.indexOf(Country), true);
                            }
                        }
                    } catch (Exception ex) {
                        Logging.logError("FragmentRates.getPhoneArea.Invalid Server Response", ex);
                    }
                }
                // Runs for empty, parsed and failed replies alike.
                if (progDialog.isShowing())
                    progDialog.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phoneNumber);
    }

    AdapterView.OnItemSelectedListener AdapterSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            //If drop down list is of countries. then fetch respective call rates in it.
            if (parent.equals(spnCountry)) {
                // Position 0 is the placeholder; passing "" clears the area list without a network
                // request.
                if (position > 0)
                    getAreaRates(lstCountries.get(position));
                else
                    getAreaRates("");
            } else if (parent.equals(spnArea)) {
                // Example: a rate of "0.5" shows "$0.5000 /" followed by the minutes label; the
                // placeholder's empty value shows "$0.00". Locale.US keeps the decimal point a dot
                // whatever the device locale.
                String rate = lstAreas.get(position).getValue();
                lblRate.setText(String.format("$%s /%s",
                        (rate.isEmpty() ? "0.00" : String.format(Locale.US, "%.4f", Float.parseFloat(rate))),
                        Lang.RATES_LBL_MINUTES));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    TextWatcher phoneNumberChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit cancels the pending lookup, so only a pause of 750 ms after the last
            // keystroke reaches the server.
            if (timerPhoneChanged != null)
                timerPhoneChanged.cancel();

            // Needs at least 10 characters: "416555123" (9) schedules nothing, "4165551234" (10)
            // does. Because the cancel above runs first, deleting back to 9 characters also drops
            // a pending lookup.
            if (s.length() <= 9)
                return;

            // A new Timer is created each time because a cancelled java.util.Timer cannot schedule
            // more tasks.
            timerPhoneChanged = new Timer();
            timerPhoneChanged.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread; getActivity is null once the
                    // fragment is detached, and widget access has to move to the UI thread.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the field's text at firing time, so the lookup uses the
                                // latest content and goes ahead only if it matches
                                // PATTERN_PHONE_NO.
                                String phoneNumber = txtPhoneNumber.getText().toString();
                                if (phoneNumber.matches(Utils.PATTERN_PHONE_NO))
                                    getPhoneArea(phoneNumber);
                            }
                        });
                    }
                }
            }, 750);
        }
    };
}
