/*
 * Drives a three-panel payment screen: a charge panel with the masked card number and amount, then
 * a card step and an address step reached through a ViewAnimator. On first resume it loads the
 * stored billing record off the main thread and opens the edit panels when that record is
 * incomplete. Every submit path goes through saveClientInfo, which sends the whole billing record
 * with a CVV to the server. On a ResultId of 1 it masks the card number, returns to the charge
 * panel and chains into either a mobile top-up or a card charge. The chained tasks share the
 * progress dialog field, so one dialog stays up across the chain.
 */
package ca.pelvoria.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.fragment.app.Fragment;

import ca.pelvoria.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Document;

import evviVel.Adapters.BillingInfo;
import evviVel.Adapters.CountryList;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.MobileTopup;
import evviVel.Controllers.PageManager;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;
import evviVel.Utilities.Validator;
import evviVel.Utilities.ViewUtils;

public class FragmentBillingUpdate extends Fragment {

	/**
	 * Amount sent by chargeCreditCard; set from the FixedAmount argument, or overwritten from the
	 * amount spinner at charge time when that spinner is visible.
	 */
	float AmountToCharge = 0;
	/**
	 * Set true only in onCreate, so the argument reading and billing load in onResume run once per
	 * fragment instance, even when its view is rebuilt and resumed again.
	 */
	Boolean FirstExecution;
	/**
	 * Read from the NextStep argument; the value MobileRecharge makes a successful save start a
	 * top-up instead of a card charge.
	 */
	String NextStep="";
    /**
     * Null until the background load in onResume posts back; LoadValues, saveClientInfo and the
     * masking step all read and write this same object.
     */
    private BillingInfo billingInfo;
    /**
     * Replaced by each task that opens a dialog; the chained top-up and charge tasks call
     * isShowing on it first, so an earlier task must already have set it.
     */
    private ProgressDialog progDialog;
    
    LinearLayout ll_ChargeAmount,ll_CardInformation,ll_BIllingAddress,ll_Background;
	ViewAnimator anmEditBilling;
	
	TextView lblCap_Amount,lblAmount,lblCap_CreditCardNo,lblCreditCardNo;
	TextView lblResultMessage,lblResultMessage1,lblResultMessage2,lblCardInformation,lblBillingAddress;
	
	TextInputLayout tl_CVV,tlCardName,tlCardNumber,tlCardCVV,tlBillingAddress,tlBillingAddress2;
	TextInputLayout tlBillingCity,tlBillingProvince,tlBillingPostalCode,tlEmailAddress;
	
	Button btnCharge,btnBillingStep1,btnSaveBilling;
	ImageButton btnEditBilling;
	
	TextInputEditText txt_CVV,txtCardName,txtCardNumber,txtCardCVV,txtBillingAddress,txtBillingAddress2;
	TextInputEditText txtBillingCity,txtBillingProvince,txtBillingPostalCode,txtEmailAddress;
	
	Spinner spnAmount,spnCarExpMonth,spnCarExpYear,spnBillingCountry;
	
	/**
	 * Lifecycle Callbacks
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logging.logInfo("FragmentBillingUpdate.onCreate","First time creating");
		FirstExecution = true;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_billing_update, null);

		Logging.logInfo("FragmentBillingUpdate.onCreateView","Creating View");
		
		initControls(view);
	      
		//***************** Button Listeners ****************//
		btnCharge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The CVV must be three or four digits, e.g. 123 or 1234; 12 or 12a fails, and the
				// error is shown instead of submitting.
				if (!txt_CVV.getText().toString().matches("^\\d{3,4}$")) {
                    Validator.setError(txt_CVV,lblResultMessage,Lang.FUNDS_MSG_FILLCVV,"^\\d{3,4}$");
		        }
				else{
					// With saveBilling false the stored billing record is sent unchanged with only
					// this CVV, and a successful save then triggers the charge or top-up.
					saveClientInfo(txt_CVV.getText().toString(),false,lblResultMessage);
				}
			}
		});

		btnEditBilling.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the card step with its drop-downs and saved values.
				ShowBillingDetails();
			}
		});
		
		btnBillingStep1.setOnClickListener(btnBillingStep1Listener);
	      
		btnSaveBilling.setOnClickListener(btnSaveBillingListener);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// set variables
		txt_CVV.setText("");
		txtCardCVV.setText("");
		lblResultMessage.setText("");
		
		if (FirstExecution) {
			FirstExecution = false;
				
			// The first resume reads the arguments Bundle; NextStep, PageTitle and FixedAmount are
			// each optional keys.
			Bundle arguments = getArguments();
			if (arguments.containsKey("NextStep"))
				NextStep = arguments.getString("NextStep");
			if (arguments.containsKey("PageTitle"))
				PageManager.setTitle(arguments.getString("PageTitle"));
			
			// A fixed amount shows as a label and hides the spinner; chargeCreditCard then keeps
			// this value because it only reads the spinner while it is visible.
			if (arguments.containsKey("FixedAmount")) {
				AmountToCharge = arguments.getFloat("FixedAmount");
				lblAmount.setText("$ "+ Utils.toCurrency(AmountToCharge));
				spnAmount.setVisibility(View.GONE);
			}
			else{
				// Without a fixed amount the user picks from the spinner, whose selected text
				// chargeCreditCard later parses with Float.valueOf.
				final ArrayAdapter<String> amountAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, Utils.getAmountList());
				amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spnAmount.setAdapter(amountAdapter);
				lblAmount.setVisibility(View.GONE);
				spnAmount.setVisibility(View.VISIBLE);
			}
			
			// 1. Get the Client Billing Info
		    ExecutorService executor = Executors.newSingleThreadExecutor();
            // Handler bound to the main looper so the loaded record is applied to views on the UI
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            
	        progDialog = Utils.showProgress(getActivity());
		
            executor.execute(new Runnable() {
                @Override
                public void run() {
                	// Fetched on the executor thread; views are touched only inside the posted
                	// runnable.
                	billingInfo = BillingInfo.getInstance();
                        
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
        			        // The dialog is dismissed only while it is still showing.
        			        if (progDialog.isShowing())
        			            progDialog.dismiss();
        			        
                			// Fills the charge panel's card number, then jumps straight to the
                			// card step when the record reports itself incomplete.
                			lblCreditCardNo.setText(billingInfo.CardNumber);
                			
        			        // if some values are incomplete, ask the user to update them
        			        if (billingInfo.isIncomplete())
        			        	ShowBillingDetails();
                        }
                    });
                }
            });
            // shutdown lets the one queued task finish but accepts no more, so the executor's
            // thread ends after the load.
            executor.shutdown();
		}
		else{
			// Runs on every resume after the first and only logs.
			Logging.logInfo("FragmentBillingUpdate.onResume","No Arguments received");
		}
	}

	/**
	 * private methods
	 */
	
    private void initControls(View view) {
		// LinearLayout
		ll_ChargeAmount = (LinearLayout)view.findViewById(R.id.ll_ChargeAmount);
		ll_CardInformation = (LinearLayout)view.findViewById(R.id.ll_CardInformation);
		ll_BIllingAddress = (LinearLayout)view.findViewById(R.id.ll_BIllingAddress);
		
		// ViewAnimator
		anmEditBilling = (ViewAnimator)view.findViewById(R.id.anmEditBilling);
		
		// Buttons
		btnCharge = (Button) view.findViewById(R.id.btnCharge);
		btnEditBilling = (ImageButton) view.findViewById(R.id.btnEditBilling);
		btnBillingStep1 = (Button) view.findViewById(R.id.btnBillingStep1);
		btnSaveBilling = (Button) view.findViewById(R.id.btnSaveBilling);
		
		// TextViews
		lblCap_Amount = (TextView) view.findViewById(R.id.lblCap_Amount);
	    lblAmount = (TextView) view.findViewById(R.id.lblAmount);
	    lblCap_CreditCardNo = (TextView) view.findViewById(R.id.lblCap_CreditCardNo);
	    lblCreditCardNo = (TextView) view.findViewById(R.id.lblCreditCardNo);
	    lblResultMessage = (TextView) view.findViewById(R.id.lblResultMessage);
	    lblResultMessage1 = (TextView) view.findViewById(R.id.lblResultMessage1);
	    lblResultMessage2 = (TextView) view.findViewById(R.id.lblResultMessage2);
	    lblCardInformation = (TextView) view.findViewById(R.id.lblCardInformation);
	    lblBillingAddress = (TextView) view.findViewById(R.id.lblBillingAddress);
	    
	    // TextInputLayout
	    tl_CVV = (TextInputLayout) view.findViewById(R.id.tl_CVV);
	    tlCardName = (TextInputLayout) view.findViewById(R.id.tlCardName);
	    tlCardNumber = (TextInputLayout) view.findViewById(R.id.tlCardNumber);
	    tlCardCVV = (TextInputLayout) view.findViewById(R.id.tlCardCVV);
	    tlBillingAddress = (TextInputLayout) view.findViewById(R.id.tlBillingAddress);
	    tlBillingAddress2 = (TextInputLayout) view.findViewById(R.id.tlBillingAddress2);
	    tlBillingCity = (TextInputLayout) view.findViewById(R.id.tlBillingCity);
	    tlBillingProvince = (TextInputLayout) view.findViewById(R.id.tlBillingProvince);
	    tlBillingPostalCode = (TextInputLayout) view.findViewById(R.id.tlBillingPostalCode);
	    tlEmailAddress = (TextInputLayout) view.findViewById(R.id.tlEmailAddress);
	    
	    // TextInputEditText
	    txt_CVV = (TextInputEditText) view.findViewById(R.id.txt_CVV);
	    txtCardName = (TextInputEditText) view.findViewById(R.id.txtCardName);
	    txtCardNumber = (TextInputEditText) view.findViewById(R.id.txtCardNumber);
	    txtCardCVV = (TextInputEditText) view.findViewById(R.id.txtCardCVV);
	    txtBillingAddress = (TextInputEditText) view.findViewById(R.id.txtBillingAddress);
	    txtBillingAddress2 = (TextInputEditText) view.findViewById(R.id.txtBillingAddress2);
	    txtBillingCity = (TextInputEditText) view.findViewById(R.id.txtBillingCity);
	    txtBillingProvince = (TextInputEditText) view.findViewById(R.id.txtBillingProvince);
	    txtBillingPostalCode = (TextInputEditText) view.findViewById(R.id.txtBillingPostalCode);
	    txtEmailAddress = (TextInputEditText) view.findViewById(R.id.txtEmailAddress);
	    
	    // Spinner
	    spnAmount = (Spinner) view.findViewById(R.id.spnAmount);
	    spnCarExpMonth = (Spinner) view.findViewById(R.id.spnCarExpMonth);
	    spnCarExpYear = (Spinner) view.findViewById(R.id.spnCarExpYear);
	    spnBillingCountry = (Spinner) view.findViewById(R.id.spnBillingCountry);
	    
	    // setup Language
	    lblCardInformation.setText(Lang.FUNDS_CARDINFO);
        lblBillingAddress.setText(Lang.FUNDS_BILLINGADDRESS);
        btnCharge.setText(Lang.FUNDS_CHARGECREDITCARD);
        btnBillingStep1.setText(Lang.GEN_CONTINUE);
        btnSaveBilling.setText(Lang.FUNDS_SAVE_BILLING);
        tl_CVV.setHint(Lang.FUNDS_CVV);
        tlCardName.setHint(Lang.FUNDS_CARDNAME);
        tlCardNumber.setHint(Lang.FUNDS_CARDNO);
        tlCardCVV.setHint(Lang.FUNDS_CVV);
        tlBillingAddress.setHint(Lang.FUNDS_ADDRESS1);
        tlBillingAddress2.setHint(Lang.FUNDS_ADDRESS2);
        tlBillingCity.setHint(Lang.FUNDS_CITY);
        tlBillingProvince.setHint(Lang.FUNDS_PROVINCE);
        tlBillingPostalCode.setHint(Lang.FUNDS_POSTALCODE);
        tlEmailAddress.setHint(Lang.FUNDS_EMAIL);
        
        // Setup Colours
        LinearLayout ll_Background = (LinearLayout)view.findViewById(R.id.ll_Background);
	    // Background, sub-title and button colours are read from UiColors each time the view is
	    // built.
	    ll_Background.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));
	    
	    lblCardInformation.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
	    lblBillingAddress.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
	    ViewUtils.setBackgroundTint(btnCharge, UiColors.getColor(UiColors.INPUT_BUTTON),PorterDuff.Mode.SRC_ATOP );
	    ViewUtils.setBackgroundTint(btnBillingStep1, UiColors.getColor(UiColors.INPUT_BUTTON),PorterDuff.Mode.SRC_ATOP );
	    ViewUtils.setBackgroundTint(btnSaveBilling, UiColors.getColor(UiColors.INPUT_BUTTON),PorterDuff.Mode.SRC_ATOP );
	    
	    lblCap_Amount.setText(Lang.TOPUPCONFIRMATION_LBL_AMOUNT+" ");
	    lblCap_CreditCardNo.setText(Lang.FUNDS_CREDIT_CARD+" #: ");
    }

    /**
     * Clears the card and address messages and the card CVV, moves the animator one child forward,
     * then builds the drop-downs, which in turn load the saved values.
     */
    private void ShowBillingDetails(){
        // display the Update Billing Form
	    lblResultMessage1.setText("");
	    lblResultMessage2.setText("");
	    txtCardCVV.setText("");
	    
	    // The move is relative, so it reaches the card step only when the charge panel is the
	    // current child.
	    anmEditBilling.showNext();

	    // initialize Spinners
	    setDropDowns();
    }
    
    private void setDropDowns(){
        // 1. Setup CreditCard Expiry Date
        final ArrayAdapter<String> expMonthAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"});
        expMonthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCarExpMonth.setAdapter(expMonthAdapter);
	        
        // The year adapter must be set before LoadValues runs, because LoadValues looks up the
        // stored year in it.
        final ArrayAdapter<String> expYearAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, Utils.getYearsList(1, 12));
        expYearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCarExpYear.setAdapter(expYearAdapter);

	    // 2. Setup Country List
	    setCountryList();
    }
    
    private void setCountryList( )
    {
        // The country list is fetched off the main thread; LoadValues runs only after the country
        // adapter is set, since it selects the stored country by its position in that adapter.
        AsyncTask<Void, Void, String[]> task = new AsyncTask<Void, Void, String[]>(){
  			protected void onPreExecute() {
  		         progDialog = Utils.showProgress(getActivity());
  	        }
            @Override
            protected String[] doInBackground(Void... params) {
                return CountryList.getInstance().List;
            }
            @Override
            protected void onPostExecute(String[] countries) {
    		   final ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, countries);
    		   countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		   spnBillingCountry.setAdapter(countryAdapter);
	        	  
    		   LoadValues();
	        	  
    		   // Dismissed only after the forms are filled, so the dialog covers the whole load.
    		   if (progDialog.isShowing())
    	           progDialog.dismiss();
             }
        };
          
         // Execute the task
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);    
    }
    
    /**
     * Copies the shared billing record into the card and address forms.
     */
    private void LoadValues() {
    	try {
	        txtCardNumber.setText(billingInfo.CardNumber);
	        txtCardName.setText(billingInfo.CardName);
	        
	        // Expiry is four characters, two month digits then the last two year digits; month 08
	        // selects spinner position 7, and year digits xy are searched as the text 20xy.
	        if (billingInfo.CardExpiry.length()==4) {
		        spnCarExpMonth.setSelection((Integer.valueOf(billingInfo.CardExpiry.substring(0, 2))-1));
		        // getPosition returns -1 when the year is not in the list, for example an expiry
		        // older than the years offered; the spinner then keeps its first year, which the
		        // expiry check refuses.
		        int year = ((ArrayAdapter<String>)spnCarExpYear.getAdapter()).getPosition("20" + billingInfo.CardExpiry.substring(2));
		        if (year >= 0) spnCarExpYear.setSelection(year);
	        }
	        
	        txtBillingAddress.setText(billingInfo.Address);
	        txtBillingAddress2.setText(billingInfo.Address2);
	        txtBillingCity.setText(billingInfo.City);
	        txtBillingProvince.setText(billingInfo.Province);
	        txtBillingPostalCode.setText(billingInfo.PostalCode);
	        // An empty or unknown country leaves the spinner on its first entry.
	        if (!billingInfo.Country.isEmpty()) {
	        	int country = ((ArrayAdapter<String>)spnBillingCountry.getAdapter()).getPosition(billingInfo.Country);
	        	if (country >= 0) spnBillingCountry.setSelection(country);
	        }
	        txtEmailAddress.setText(billingInfo.Email);
    	} catch(Exception e){
			// Any exception while filling, such as non-numeric month digits rejected by
			// Integer.valueOf, shows the no-server dialog and leaves the screen when OK is
			// pressed.
			Logging.logError("FragmentBillingUpdate.ShowBillingDetails.Exception", e);
			Utils.showDialog(getContext(), Lang.GEN_NOSERVER_CHECKINTERNET, Lang.GEN_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// called when the OK button is pressed
					getActivity().onBackPressed();					
				}
			}, "", null);
		}
    }
    
    /**
     * Sends the billing record plus a CVV to the server. With saveBilling true the form values are
     * copied into the shared record first; with false the record is sent as it stands. ResultView
     * receives any error, so the message appears on the panel the user submitted from.
     */
    private void saveClientInfo(String CardCvv,boolean saveBilling,final TextView ResultView){
	    if (saveBilling) {
            // update data object with new information
		    billingInfo.CardName = txtCardName.getText().toString();
		    // A masked number shown back in the field contains ****; it is skipped so the stored
		    // number is not replaced by the mask.
		    if (!txtCardNumber.getText().toString().contains("****"))
		        billingInfo.CardNumber = txtCardNumber.getText().toString();
		    // Builds the four-character expiry by appending the last two characters of the
		    // four-digit year to the month, the same form LoadValues parses.
		    billingInfo.CardExpiry = spnCarExpMonth.getSelectedItem().toString() + spnCarExpYear.getSelectedItem().toString().substring(2);
		    billingInfo.Address = txtBillingAddress.getText().toString();
		    billingInfo.Address2 = txtBillingAddress2.getText().toString();
		    billingInfo.City = txtBillingCity.getText().toString();
		    billingInfo.Province = txtBillingProvince.getText().toString();
            billingInfo.PostalCode = txtBillingPostalCode.getText().toString();
            billingInfo.Country = spnBillingCountry.getSelectedItem().toString();
            billingInfo.Email = txtEmailAddress.getText().toString();
	    }
	    
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
  			protected void onPreExecute() {
  				progDialog = Utils.showProgress(getActivity());
  	        }
  	        @Override
            protected String doInBackground(Void... params) {
                // Runs on a pool thread and reads billingInfo at that moment, so the form copy
                // above has to happen before execute.
                return MobileAPI.clientInfoSet(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo()
    		            , billingInfo.CardName, billingInfo.Address, billingInfo.Address2,billingInfo.City, billingInfo.Province, billingInfo.PostalCode
    		            , billingInfo.Country,billingInfo.Email, billingInfo.CardNumber,billingInfo.CardExpiry,CardCvv);
	        }
  	        protected void onPostExecute(String response) {
  			   Logging.logDebug("FragmentBillingUpdate.saveClientInfo","Server Response: "+response);
  			
  			   String resultMessage = "";
    		   if ((response != null) && (!response.isEmpty())) {
                    final Document xmlDocument = Utils.getXmlDocument(response);
                    if ((xmlDocument != null)) {
                        // ResultId 1 is the only success value; any other id shows the check-input
                        // message.
                        if (xmlDocument.getElementsByTagName("ResultId").item(0).getTextContent().equals("1")) {
	                        // 3. Mask the CC Number
	                        billingInfo.CardNumber = billingInfo.CardNumber.substring(0,1) + "****************".substring(0,billingInfo.CardNumber.length()-5) + billingInfo.CardNumber.substring(billingInfo.CardNumber.length()-4);
	                        lblCreditCardNo.setText(billingInfo.CardNumber);

	                        // 4. display the charge panel
	                        anmEditBilling.setDisplayedChild(0);
	                        // MobileRecharge sends a top-up; any other NextStep, including empty,
	                        // charges the card.
	                        if (!NextStep.isEmpty() && NextStep.equals("MobileRecharge"))
	                        	SendMobileRecharge();
	                        else
	                        	chargeCreditCard(ResultView);
	                    }
	                    else
	                    	resultMessage = Lang.GEN_PROBLEM_PROCESSING +". "+ Lang.GEN_CHECK_INPUT_RETRY;
	                }
	                else
	                	resultMessage = Lang.GEN_INVALID_SERVER_RESPONSE;
	            }
	            else
	            	resultMessage = Lang.GEN_NOSERVER_CHECKINTERNET;

	            // Only failures dismiss the dialog here; on success the chained task dismisses it
	            // when it finishes.
	            if (!resultMessage.isEmpty()){
	                Validator.showResultMessage(ResultView,resultMessage,true);
			        if (progDialog.isShowing())
			            progDialog.dismiss();
	            }
        	 }
        };
          
         // Execute the task
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);    
    }
    
    /**
     * Sends the top-up. A null result opens the no-server dialog, ResultId -1 moves to the top-up
     * confirmation page, and any other id shows ResultStr on the charge panel's message.
     */
    private void SendMobileRecharge(){
    	AsyncTask<Void, Void, MobileTopup.TopupDetails> task = new AsyncTask<Void, Void, MobileTopup.TopupDetails>(){
			@Override
  		    protected void onPreExecute() {
				Utils.HideSoftKeyboard(getActivity());
  		        // When chained from saveClientInfo the dialog is still showing, so it is reused
  		        // rather than a second one being opened.
  		        if (!progDialog.isShowing())
  		        	progDialog = Utils.showProgress(getActivity());
  		    }
  		    @Override
            protected MobileTopup.TopupDetails doInBackground(Void... params) {
                return MobileTopup.SendTopup(false);
  		    }
  		    @Override
            protected void onPostExecute(MobileTopup.TopupDetails response) {
        	    if (response==null)
        		    Utils.showDialog(getContext(), Lang.GEN_NOSERVER_CHECKINTERNET);
        	    else if (response.ResultId==-1)
        		    PageManager.setPage(PageManager.PAGE.TOPUP_CONFIRM,null,true);
        	    else
        		    Validator.showResultMessage(lblResultMessage,response.ResultStr,true);
  		
        	    // This final task dismisses the dialog left open by the save.
        	    if (progDialog.isShowing())
  	                progDialog.dismiss();
  		    }
  		};
  		// Execute the task
  		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);    
    }
    
    /**
     * Charges AmountToCharge, taking it from the amount spinner first when that spinner is
     * visible, and shows the server's reply in ResultView.
     */
    private void chargeCreditCard(final TextView ResultView){
        // check which Amount we are to charge
        if (spnAmount.getVisibility()== View.VISIBLE)
        	AmountToCharge = Float.valueOf(spnAmount.getSelectedItem().toString());
        
    	AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
  			protected void onPreExecute() {
  				if (!progDialog.isShowing())
  		            progDialog = Utils.showProgress(getActivity());
  	        }
  	        @Override
            protected String doInBackground(Void... params) {
                return MobileAPI.creditCardCharge(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(),
                        UserPref.getUserName(), AmountToCharge);
	        }
  	        protected void onPostExecute(String response) {
  		        Logging.logDebug("FragmentBillingUpdate.chargeCreditCard","Server Response: "+response);
  		
    		    if ((response != null) && (!response.isEmpty())) {
                    final Document xmlDocument = Utils.getXmlDocument(response);
                    if ((xmlDocument != null)) {
                        // ResultStr is shown either way; the last argument marks it as an error
                        // when ResultId is not 1.
                        if (xmlDocument.getElementsByTagName("ResultId").item(0).getTextContent().equals("1"))
            	            Validator.showResultMessage(ResultView,xmlDocument.getElementsByTagName("ResultStr").item(0).getTextContent(),false);
            	        else
            	    	    Validator.showResultMessage(ResultView,xmlDocument.getElementsByTagName("ResultStr").item(0).getTextContent(),true);
            	        
                        // After any parsed reply, success or not, the charge and edit buttons are
                        // hidden, so this screen allows one charge attempt; empty or unparsable
                        // replies keep them.
                        btnCharge.setVisibility(View.GONE);
                  		btnEditBilling.setVisibility(View.GONE);
                    }
                    else
                    	Validator.showResultMessage(ResultView,Lang.GEN_INVALID_SERVER_RESPONSE,true);
                }
    		    else
                    Validator.showResultMessage(ResultView,Lang.GEN_NOSERVER_CHECKINTERNET,true);
  		    

    		    if (progDialog.isShowing())
	               progDialog.dismiss();
    	    }
   	 	};
          
         // Execute the task
       task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);    
    }
    
    /**
     * Event Handlers
     */
    View.OnClickListener btnBillingStep1Listener = new View.OnClickListener() {
       	// Checks the card step in order and stops at the first failure. A number containing ****
       	// is the masked stored value and skips the pattern; the name must be non-empty and match
       	// the name pattern; a year before the current one fails; in the current year
       	// Calendar.MONTH counts from 0, so in April (3) a selected 03 fails and 04 passes, meaning
       	// the current month is accepted; the CVV needs three or four digits. Only then does the
       	// animator move to the address step.
       	@Override
        public void onClick(View v) {
            // Validate Fields
            if (!txtCardNumber.getText().toString().contains("****") && !txtCardNumber.getText().toString().matches(Utils.PATTERN_CREDIT_CARD))
    		   Validator.setError(txtCardNumber,lblResultMessage1,Lang.FUNDS_MSG_INVALIDCARDNO,Utils.PATTERN_CREDIT_CARD);
            else if (txtCardName.getText().toString().isEmpty())
      		   Validator.setError(txtCardName,lblResultMessage1,Lang.FUNDS_MSG_SELECTCARDNAME,"");
            else if (!txtCardName.getText().toString().matches(Utils.PATTERN_NAME))
    	       Validator.setError(txtCardName,lblResultMessage1,Lang.FUNDS_MSG_CARDNAME_INV,Utils.PATTERN_NAME);
        
        	// validate that the expiry date is in the future
    	    else if (Integer.valueOf(spnCarExpYear.getSelectedItem().toString()) < Integer.valueOf(Calendar.getInstance().get(Calendar.YEAR)))
    		   Validator.setError(null,lblResultMessage1,Lang.FUNDS_MSG_EXP_DATE,"");
    	    else if (Integer.valueOf(spnCarExpYear.getSelectedItem().toString()).equals(Calendar.getInstance().get(Calendar.YEAR)) && (Integer.valueOf(spnCarExpMonth.getSelectedItem().toString()) <= Integer.valueOf(Calendar.getInstance().get(Calendar.MONTH))))
    		   Validator.setError(null,lblResultMessage1,Lang.FUNDS_MSG_EXP_DATE, "");
    	    else if (!txtCardCVV.getText().toString().matches("^\\d{3,4}$"))
               Validator.setError(txtCardCVV,lblResultMessage1,Lang.FUNDS_MSG_FILLCVV,"^\\d{3,4}$");
    	    else
    	    	anmEditBilling.showNext();
        }
    };
       	
	/**
	 * Address step: the second address line and the email pass when empty, and every other field
	 * must match its pattern. On success the record is saved with the CVV typed in the card step,
	 * and errors go to the address step's message.
	 */
	View.OnClickListener btnSaveBillingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    		// Validate Fields
			if (!txtBillingAddress.getText().toString().matches(Utils.PATTERN_ADDRESS))
 			   Validator.setError(txtBillingAddress,lblResultMessage2,Lang.FUNDS_MSG_FILLADDRESS,Utils.PATTERN_ADDRESS);
			else if ((!txtBillingAddress2.getText().toString().isEmpty()) && (!txtBillingAddress2.getText().toString().matches(Utils.PATTERN_ADDRESS)))
 			    Validator.setError(txtBillingAddress2,lblResultMessage2,Lang.FUNDS_MSG_FILLADDRESS,Utils.PATTERN_ADDRESS);
			else if (!txtBillingCity.getText().toString().matches(Utils.PATTERN_NAME))
 			    Validator.setError(txtBillingCity,lblResultMessage2,Lang.FUNDS_MSG_FILLCITY,Utils.PATTERN_NAME);
			else if (!txtBillingProvince.getText().toString().matches(Utils.PATTERN_NAME))
				Validator.setError(txtBillingProvince,lblResultMessage2,Lang.FUNDS_MSG_FILLSTATE,Utils.PATTERN_NAME);
			else if (!txtBillingPostalCode.getText().toString().matches(Utils.PATTERN_POSTAL_ZIP))
 			    Validator.setError(txtBillingPostalCode,lblResultMessage2,Lang.FUNDS_MSG_POSTALCODE,Utils.PATTERN_POSTAL_ZIP);
			else if ((!txtEmailAddress.getText().toString().isEmpty()) && (!txtEmailAddress.getText().toString().matches(Utils.PATTERN_EMAIL)))
 			    Validator.setError(txtEmailAddress,lblResultMessage2,Lang.FUNDS_MSG_EMAIL,Utils.PATTERN_EMAIL);
			else
				saveClientInfo(txtCardCVV.getText().toString(),true,lblResultMessage2);
        }
	};
}
