/*
 * Shows the details of the pending mobile top-up held in the shared MobileTopup.activeTopup and
 * lets the user confirm or back out. onCreateView binds the captions from Lang and wires both
 * buttons, and onResume fills the value labels from activeTopup, so that object must be set before
 * the page appears. Confirm checks connectivity, then runs MobileTopup.SendTopup(true) on a pool
 * thread behind a progress dialog. When it returns, the page shows the result text coloured by its
 * ResultId, hides Confirm and relabels Cancel as close.
 */
package ca.pelvoria.Activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ca.pelvoria.R;

import evviVel.Controllers.MobileTopup;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;
import evviVel.Utilities.ViewUtils;

public class FragmentTopupConfirmation extends Fragment {
    Button btnConfirm;
    Button btnCancel;
    /**
     * Value labels, filled from MobileTopup.activeTopup by ShowActiveTopup each time the page
     * resumes.
     */
    TextView lblPhoneNumber;
    TextView lblCountry;
    TextView lblOperator;
    TextView lblCustService;
    TextView lblAmountCharged;
    TextView lblSentAmount;
    TextView lblAmountReceived;
    TextView lblTax;
    TextView lblTransId;
    TextView lblName;
    /**
     * Caption labels, paired one to one with the value labels above; their text is set from Lang
     * in onCreateView.
     */
    TextView lblCapPhoneNumber;
    TextView lblCapCountry;
    TextView lblCapOperator;
    TextView lblCapCustService;
    TextView lblCapAmountCharged;
    TextView lblCapSentAmount;
    TextView lblCapAmountReceived;
    TextView lblCapTax;
    TextView lblCapTransId;
    TextView lblCapName;
    /**
     * Result line. ShowActiveTopup writes activeTopup.ResultStr into it, but it stays hidden until
     * a send returns.
     */
    TextView lblResult;
    /**
     * Opened in onPreExecute and dismissed in onPostExecute of the send task.
     */
    private ProgressDialog progDialog;

    public FragmentTopupConfirmation() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_topup_confirmation, null);
        lblCapPhoneNumber=(TextView)view.findViewById(R.id.lblCapPhoneNumber);
        lblCapCountry=(TextView)view.findViewById(R.id.lblCapCountry);
        lblCapOperator=(TextView)view.findViewById(R.id.lblCapOperator);
        lblCapCustService=(TextView)view.findViewById(R.id.lblCapCustService);
        lblCapAmountCharged=(TextView)view.findViewById(R.id.lblCapAmountCharged);
        lblCapSentAmount=(TextView)view.findViewById(R.id.lblCapSentAmount);
        lblCapAmountReceived=(TextView)view.findViewById(R.id.lblCapAmountReceived);
        lblCapTax=(TextView)view.findViewById(R.id.lblCapTax);
        lblCapTransId=(TextView)view.findViewById(R.id.lblCapTransId);
        lblCapName=(TextView)view.findViewById(R.id.lblCapName);

        lblPhoneNumber=(TextView)view.findViewById(R.id.lblPhoneNumber);
        lblCountry=(TextView)view.findViewById(R.id.lblCountry);
        lblOperator=(TextView)view.findViewById(R.id.lblOperator);
        lblCustService=(TextView)view.findViewById(R.id.lblCustService);
        lblAmountCharged=(TextView)view.findViewById(R.id.lblAmountCharged);
        lblSentAmount=(TextView)view.findViewById(R.id.lblSentAmount);
        lblAmountReceived=(TextView)view.findViewById(R.id.lblAmountReceived);
        lblTax=(TextView)view.findViewById(R.id.lblTax);
        lblTransId=(TextView)view.findViewById(R.id.lblTransId);
        lblName=(TextView)view.findViewById(R.id.lblName);

        lblResult=(TextView)view.findViewById(R.id.lblResult);
        btnConfirm= (Button) view.findViewById(R.id.btnConfirm);
        btnCancel= (Button) view.findViewById(R.id.btnCancel);


        //Setting Text from Language File
        lblCapPhoneNumber.setText(Lang.TOPUPCONFIRMATION_LBL_NUMBER);
        lblCapCountry.setText(Lang.TOPUPCONFIRMATION_LBL_COUNTRY);
        lblCapOperator.setText(Lang.TOPUPCONFIRMATION_LBL_OPERATOR);
        lblCapCustService.setText(Lang.TOPUPCONFIRMATION_LBL_CUSTSERVICE);
        lblCapAmountCharged.setText(Lang.TOPUPCONFIRMATION_LBL_AMOUNTCHARGED);
        lblCapSentAmount.setText(Lang.TOPUPCONFIRMATION_LBL_SENTAMOUNT);
        lblCapAmountReceived.setText(Lang.TOPUPCONFIRMATION_LBL_AMOUNT);
        lblCapTax.setText(Lang.TOPUPCONFIRMATION_LBL_TAX);
        lblCapTransId.setText(Lang.TOPUPCONFIRMATION_LBL_TRANSID);
        lblCapName.setText(Lang.TOPUPCONFIRMATION_LBL_NAME);
        btnConfirm.setText(Lang.TOPUPCONFIRMATION_BTN_CONFIRMTRANS);
        btnCancel.setText(Lang.TOPUPCONFIRMATION_BTN_CANCEL);

        ((LinearLayout) view.findViewById(R.id.ll_Background))
                .setBackgroundColor(UiColors.getColor(UiColors.CANVAS));

        // Only Confirm gets the input-button tint; Cancel keeps its default look.
        ViewUtils.setBackgroundTint(btnConfirm, UiColors.getColor(UiColors.INPUT_BUTTON), PorterDuff.Mode.SRC_ATOP);
        // Starts hidden so that only a finished send reveals it.
        lblResult.setVisibility(View.GONE);

        //Cancel Button
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves through the activity's back handling without sending anything.
                getActivity().onBackPressed();
            }
        });

        //Confirm Button
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection no task starts, and the message shown has App.Name put in
                // place of each %@.
                if (Network.isConnected()){
                    new AsyncTask<Void, Void, MobileTopup.TopupDetails>() {
                        @Override
                        protected void onPreExecute() {
                            // Runs on the main thread before the send, so the dialog covers the
                            // whole wait.
                            progDialog=Utils.showProgress(getContext());
                        }

                        @Override
                        protected MobileTopup.TopupDetails doInBackground(Void... params) {
                            // Runs on a pool thread; its TopupDetails, or null, is handed to
                            // onPostExecute on the main thread.
                            return MobileTopup.SendTopup(true);
                        }

                        @Override
                        protected void onPostExecute(MobileTopup.TopupDetails td) {
                            // Dismissed first, before the result is shown, so the dialog closes
                            // whichever branch follows.
                            progDialog.dismiss();
                            if (td!=null) {
                                // Breaks the server text into lines: "Sent 10.00. Tax 1.00"
                                // becomes "Sent 10.00.\nTax 1.00". A "Successful." followed by "
                                // Tax" gets only the first break, since the period is then
                                // followed by a newline.
                                lblResult.setText(td.ResultStr.replace("Successful.", "Successful.\n").replace(". Tax",".\nTax"));
                                // A ResultId of 1 is shown in green on light green. Any other id
                                // is shown in red on light red.
                                if (td.ResultId == 1) {
                                    lblResult.setTextColor(Color.rgb(50, 150, 50));
                                    lblResult.setBackgroundColor(Color.rgb(225, 255, 225));
                                } else {
                                    lblResult.setTextColor(Color.rgb(150, 50, 50));
                                    lblResult.setBackgroundColor(Color.rgb(255, 225, 225));
                                }
                            }else if (isAdded()){
                                // A null result is treated as the server being unreachable: a
                                // message is shown and the screen goes back, unless the user has
                                // already left it. The lines after this still run on the view
                                // being left.
                                Utils.showDialog(getContext(), Lang.GEN_NOSERVER_CHECKINTERNET);
                                btnCancel.performClick();
                            }
                            // Runs for every outcome. Cancel then reads as close, Confirm is
                            // hidden so it can't be pressed again on this view, and the result
                            // line appears.
                            btnCancel.setText(Lang.GEN_CLOSE);
                            btnConfirm.setVisibility(View.GONE);
                            lblResult.setVisibility(View.VISIBLE);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else{
                    Utils.showDialog(getContext(), Lang.GEN_INTERNETREQUIRED
                                            .replace("%@", App.Name));
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume hides the keyboard and reads activeTopup again, so values changed while the
        // page was away show when it returns.
        Utils.HideSoftKeyboard(getActivity());
        ShowActiveTopup();
    }

    public void ShowActiveTopup(){

        // Reads activeTopup and its operator directly. Both must be non-null whenever the page
        // resumes.
        lblPhoneNumber.setText(MobileTopup.activeTopup.PhoneNo);
        lblCountry.setText(MobileTopup.activeTopup.operator.Country);
        lblOperator.setText(MobileTopup.activeTopup.operator.OperatorName);
        lblCustService.setText(MobileTopup.activeTopup.CustService);
        // Every amount goes through Utils.toCurrency. Only the destination amount has the
        // operator's currency code added after it.
        lblAmountCharged.setText(Utils.toCurrency(MobileTopup.activeTopup.AmountSent));
        lblSentAmount.setText(Utils.toCurrency(MobileTopup.activeTopup.DestinationAmount)
                                + " " + MobileTopup.activeTopup.operator.CurrencyCode);
        lblAmountReceived.setText(Utils.toCurrency(MobileTopup.activeTopup.ReceivedAmount));
        lblTax.setText(Utils.toCurrency(MobileTopup.activeTopup.TaxIncluded));
        lblTransId.setText(String.valueOf(MobileTopup.activeTopup.TransactionId));
        lblName.setText(MobileTopup.activeTopup.SenderName);
        lblResult.setText(MobileTopup.activeTopup.ResultStr);
    }
}
