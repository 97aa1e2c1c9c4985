/*
 * Looks up mobile top-up operators for a phone number and sends a top-up charge, both through
 * MobileAPI calls whose XML replies are read with DOM. All state lives in static fields that every
 * caller shares. findOperator fills OperatorList, which getOperatorNames, getOperatorAt and
 * getOperatorIDs read. Building a TopupDetails makes it activeTopup, and SendTopup then charges
 * activeTopup and writes the server's posted results back onto it. So SendTopup needs a
 * TopupDetails to have been created first, and the list helpers return null until findOperator has
 * succeeded once.
 */
package evviVel.Controllers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

public class MobileTopup {

    /**
     * Message for the last failed operator lookup; only findOperator sets it, and a later success
     * does not clear it.
     */
    public static String LastFailureResult;
    public static List<MobileOperator> OperatorList;
    /**
     * The top-up being prepared or sent; each new TopupDetails overwrites it, and SendTopup reads
     * and updates it in place.
     */
    public static TopupDetails activeTopup;
    /**
     * Set to true once a SendTopup call with newTransaction true gets a reply from MobileAPI;
     * nothing here sets it back to false.
     */
    public static boolean newTransactionDone;

    /**
     * One operator as read from a MobileOperator XML element; its rate fields feed the amount
     * arithmetic in TopupDetails.
     */
    public static class MobileOperator {
        public int OperatorId;
        public float lRate;
        public float MinAmount;
        public float MaxAmount;
        public float CurrencyRate;
        public float MarkupFixed;
        public float MarkupPercent;
        public float TaxRate;
        public String Country;
        public String CountryCode;
        public String OperatorName;
        public String CurrencyCode;
        /**
         * Null when the reply's FixedAmounts text was empty.
         */
        public float[] FixedAmounts;

        /**
         * Formats each fixed amount under Locale.US so the decimal separator is always a dot: 5
         * becomes "$ 5.00" and 12.5 becomes "$ 12.50". Returns null, not an empty array, when
         * there are none.
         */
        public String[] getFixedAmounts() {
            if (this.FixedAmounts != null) {
                String[] arr = new String[this.FixedAmounts.length];

                for(int i=0; i< FixedAmounts.length; i++){
                    arr[i] = String.format(Locale.US, "$ %.2f", FixedAmounts[i]);
                }
                return arr;
            }
            return null;
        }
    }

    /**
     * The amounts start as local estimates from the operator's rates, and SendTopup replaces them
     * with the server's posted values when it gets ResultId 1 or -1.
     */
    public static class TopupDetails {
        public String PhoneNo;
        public MobileOperator operator;
        public float AmountSent;
        public float TransAmount;
        public float DestinationAmount;

        public float ReceivedAmount;
        public float TaxIncluded;

        public String CustService;
        public int ResultId=0;
        public String ResultStr;
        /**
         * Stays 0 until SendTopup reads MobilePaymentID, and it is sent on every later charge call
         * for this top-up.
         */
        public long TransactionId=0L;

        public String SenderName;

        public TopupDetails(String phoneNo, float amount, MobileOperator operator){
            this.PhoneNo = phoneNo;
            this.operator = operator;
            this.AmountSent = amount;
            // Worked example: AmountSent 10 with lRate 2 gives TransAmount 5, and CurrencyRate 3
            // makes DestinationAmount 15. TaxRate 0.5 then splits that into ReceivedAmount 15 /
            // 1.5 = 10 and TaxIncluded 5, so tax is treated as already inside DestinationAmount.
            this.TransAmount = this.AmountSent / this.operator.lRate;
            this.DestinationAmount = this.TransAmount * this.operator.CurrencyRate;
            this.ReceivedAmount = this.DestinationAmount/(1+operator.TaxRate);
            this.TaxIncluded = this.DestinationAmount - this.ReceivedAmount;
            // Constructing a TopupDetails registers it as the one SendTopup will charge and
            // replaces any earlier one.
            MobileTopup.activeTopup = this;
        }

        public String getAmountString(){
            String amt = this.operator.CurrencyCode + " " + Utils.toCurrency(this.DestinationAmount);
            // The tax part is appended only when TaxIncluded is positive, so a TaxRate of 0 shows
            // just the code and amount.
            if(this.TaxIncluded > 0){
                amt += "  (Tax incl: " + this.operator.CurrencyCode + " " + Utils.toCurrency(this.TaxIncluded) + ")";
            }
            return amt;
        }
    }

    private MobileTopup(){}

    /**
     * Returns the operators for the number and also stores them in OperatorList. On any failure it
     * returns null and sets LastFailureResult. OperatorList is replaced only when at least one
     * operator comes back and all of them are read.
     */
    public static List<MobileOperator> findOperator(String phoneNo) {
        try {
            String strResponse = MobileAPI.TopupOperatorList(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo(), phoneNo);
            Logging.logDebug("MobileTopup.findOperator", "Server Response: " + strResponse);

            // A null document falls through to the generic failure message at the end.
            Document response = Utils.getXmlDocument(strResponse);
            if (response != null) {
                NodeList mobileOperators = response.getElementsByTagName("MobileOperator");
                if (mobileOperators.getLength() > 0) {
                    // Filled aside, so a reply that fails part way leaves OperatorList as it was.
                    List<MobileOperator> operators = new ArrayList<MobileOperator>();
                    for (int i = 0; i < mobileOperators.getLength(); i++) {
                        Element mobileOperator = (Element) mobileOperators.item(i);
                        MobileOperator op = new MobileOperator();
                        // Every child tag read here must be present in each operator element. A
                        // missing tag makes item(0) null, and that exception, like a number that
                        // fails to parse, ends in the generic failure with OperatorList unchanged.
                        op.OperatorId = Integer.valueOf(mobileOperator.getElementsByTagName("MobileOperatorID").item(0).getTextContent());
                        op.lRate = Float.valueOf(mobileOperator.getElementsByTagName("L_Rate").item(0).getTextContent());
                        op.MinAmount = Float.valueOf(mobileOperator.getElementsByTagName("MinAmount").item(0).getTextContent());
                        op.MaxAmount = Float.valueOf(mobileOperator.getElementsByTagName("MaxAmount").item(0).getTextContent());
                        op.CurrencyRate = Float.valueOf(mobileOperator.getElementsByTagName("CurrencyRate").item(0).getTextContent());
                        op.TaxRate = Float.valueOf(mobileOperator.getElementsByTagName("TaxRate").item(0).getTextContent());
                        op.MarkupFixed = Float.valueOf(mobileOperator.getElementsByTagName("MarkupFixed").item(0).getTextContent());
                        op.MarkupPercent = Float.valueOf(mobileOperator.getElementsByTagName("MarkupPercent").item(0).getTextContent());
                        op.Country = mobileOperator.getElementsByTagName("Country").item(0).getTextContent();
                        op.CountryCode = mobileOperator.getElementsByTagName("CountryCode").item(0).getTextContent();
                        op.OperatorName = mobileOperator.getElementsByTagName("Operator").item(0).getTextContent();
                        op.CurrencyCode = mobileOperator.getElementsByTagName("CurrencyCode").item(0).getTextContent();
                        // The FixedAmounts tag must exist even when it is empty. A value such as
                        // "5,10,20" is split on commas into 5, 10 and 20, while empty text leaves
                        // FixedAmounts null.
                        if (!mobileOperator.getElementsByTagName("FixedAmounts").item(0).getTextContent().isEmpty()) {
                            String[] fixed_temp = mobileOperator.getElementsByTagName("FixedAmounts").item(0).getTextContent().split(",");
                            op.FixedAmounts = new float[fixed_temp.length];
                            for (int j = 0; j < fixed_temp.length; j++) {
                                op.FixedAmounts[j] = Float.valueOf(fixed_temp[j]);
                            }
                        }
                        operators.add(op);
                    }
                    OperatorList = operators;
                    return OperatorList;
                } else {
                    // When there are no operators, the server's ResultStr becomes the failure
                    // message if the reply has one.
                    if (response.getElementsByTagName("ResultStr").getLength() > 0) {
                        LastFailureResult = response.getElementsByTagName("ResultStr").item(0).getTextContent();
                    } else {
                        LastFailureResult = "Unexpected Server Response";
                    }
                    return null;
                }

            } else {
                Logging.logDebug("MobileTopup.findOperator", "Invalid Server Response!");
            }
        } catch (Exception ex) {
            Logging.logError("MobileTopup.findOperator", ex);
        }
        // Reached after an unparsable reply or any exception while calling the server or reading
        // its reply.
        LastFailureResult = "Unexpected Server Response";
        return null;
    }

    /**
     * Builds labels as "Country - OperatorName". With two or more operators a select prompt takes
     * slot 0, so three operators give four entries and operator i sits at i+1. A single operator
     * is listed alone, and an empty list gives an empty array.
     */
    public static String[] getOperatorNames() {
        String[] list = null;
        if (OperatorList != null) {
            int indexShift = OperatorList.size()>1 ? 1:0;
            list = new String[OperatorList.size() + indexShift];
            if(indexShift == 1){
                list[0] = Lang.TOPUP_LBL_SELECTOPERATOR;
            }

            for (int i = 0; i < OperatorList.size(); i++) {
                list[i+indexShift] = OperatorList.get(i).Country + " - " + OperatorList.get(i).OperatorName;
            }
        }
        return list;
    }

    /**
     * Indexes OperatorList directly, without the prompt shift that getOperatorNames adds; an index
     * outside the list throws.
     */
    public static MobileOperator getOperatorAt(int position){
        if (OperatorList != null) {
            return OperatorList.get(position);
        }
        return null;
    }

    /**
     * Returns null both before any lookup and for an empty list, whereas getOperatorNames gives an
     * empty array in the second case.
     */
    public static int[] getOperatorIDs() {
        int[] list = null;
        if (OperatorList != null && OperatorList.size() > 0) {
            list = new int[OperatorList.size()];
            for (int i = 0; i < OperatorList.size(); i++) {
                list[i] = OperatorList.get(i).OperatorId;
            }
        }
        return list;
    }

    /**
     * Charges activeTopup, sending TransAmount and AmountSent with four decimals under Locale.US
     * along with the current TransactionId. It returns activeTopup for any readable reply whatever
     * its ResultId, and null when the call or the parsing throws, so callers check ResultId and
     * ResultStr to tell the outcome.
     */
    public static TopupDetails SendTopup(Boolean newTransaction) {
        try {
            String strResponse = MobileAPI.TopupCharge(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo(),
                    activeTopup.PhoneNo, String.valueOf(activeTopup.operator.OperatorId), String.format(Locale.US, "%.4f", activeTopup.TransAmount),
                    String.format(Locale.US, "%.4f", activeTopup.AmountSent), String.valueOf(activeTopup.TransactionId), UserPref.getClientName(), newTransaction);
            Logging.logDebug("MobileTopup.SendTopup", "Server Response: " + strResponse);

            // Set as soon as a reply arrives and before it is parsed, so it stays true even if
            // reading that reply then fails.
            if(newTransaction == true){
                newTransactionDone = true;
            }

            Document response = Utils.getXmlDocument(strResponse);
            // ResultId and ResultStr must be in every reply; without them the method ends by
            // returning null.
            activeTopup.ResultId = Integer.valueOf(response.getElementsByTagName("ResultId").item(0).getTextContent());
            activeTopup.ResultStr = response.getElementsByTagName("ResultStr").item(0).getTextContent();

            // Only ResultId 1 or -1 carries the posted fields; for any other code the
            // constructor's local estimates stay in place.
            if (activeTopup.ResultId == -1 || activeTopup.ResultId == 1) {
                activeTopup.TransactionId = Long.valueOf(response.getElementsByTagName("MobilePaymentID").item(0).getTextContent());
                activeTopup.ReceivedAmount = Float.valueOf(response.getElementsByTagName("PostedAmount").item(0).getTextContent());
                activeTopup.TaxIncluded = Float.valueOf(response.getElementsByTagName("PostedTax").item(0).getTextContent());
                // DestinationAmount is rebuilt from the posted parts so that getAmountString shows
                // the server's figures.
                activeTopup.DestinationAmount = activeTopup.ReceivedAmount + activeTopup.TaxIncluded;

                activeTopup.CustService = response.getElementsByTagName("PostedOperatorTelNo").item(0).getTextContent();
                // These writes change the MobileOperator object that was passed to the
                // constructor, so any list that holds that same object sees the posted names.
                activeTopup.operator.Country = response.getElementsByTagName("PostedCountry").item(0).getTextContent();
                activeTopup.operator.CountryCode = response.getElementsByTagName("PostedCountryCode").item(0).getTextContent();
                activeTopup.operator.OperatorName = response.getElementsByTagName("PostedOperator").item(0).getTextContent();
                activeTopup.operator.CurrencyCode = response.getElementsByTagName("PostedCurrencyCode").item(0).getTextContent();
                activeTopup.SenderName = UserPref.getClientName();

                // A purchase event is sent only for a new transaction with ResultId 1; ResultId -1
                // fills in the details without sending one.
                if(newTransaction == true && activeTopup.ResultId == 1){
                    // successful Purchase occurred
                    FireBase_Analytics.sendPurchase("MobileTopup", activeTopup.operator.CurrencyCode, String.valueOf(activeTopup.ReceivedAmount), String.valueOf(activeTopup.TaxIncluded));
                }
            }

            return activeTopup;

        } catch (Exception ex) {
            Logging.logError("MobileTopup.SendTopup", ex);
        }

        return null;
    }
}
