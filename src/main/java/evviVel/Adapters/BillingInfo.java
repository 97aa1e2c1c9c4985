/*
 * Loads the client's billing details once per process. The private constructor calls
 * MobileAPI.clientInfoGet with the saved client id and key, parses the XML reply, and copies card,
 * address and email elements into public string fields. getInstance creates the instance on first
 * access, so the data is fetched then and not refreshed afterwards. isIncomplete reports whether
 * any required field is still empty.
 */
package evviVel.Adapters;

import org.w3c.dom.Document;

import evviVel.Controllers.MobileAPI;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

public class BillingInfo {
    private static BillingInfo _instance;

    public static BillingInfo getInstance() {
        if (_instance==null) {
            _instance = new BillingInfo();
        }
        return _instance;
    }

    private BillingInfo () {

        Logging.logInfo("Adapters.BillingInfo.BillingInfo()", "Initializing");
        // Every field starts as an empty string, so all of them stay non-null when the request or
        // parsing fails.
        String xml = "";
        Email = "";
        CardExpiry = "";
        CardName = "";
        CardNumber = "";
        Country = "";
        PostalCode = "";
        Province = "";
        City = "";
        Address2 = "";
        Address = "";

        try {
            xml = MobileAPI.clientInfoGet(UserPref.getClientId(), UserPref.getClientKey(), true);
            Logging.logDebug("Adapters.BillingInfo.BillingInfo().clientInfoGet", "Server Response received, length: " + xml.length());

            if (!xml.isEmpty()) {
                Document clientInfo_XML = Utils.getXmlDocument(xml);

                // Prepare account info
                CardName = clientInfo_XML.getElementsByTagName("CC_Name").item(0).getTextContent();
                // The name falls back in order from CC_Name to ContactName to ClientName, and the
                // first non-empty one is kept.
                if (CardName.isEmpty()) {
                    CardName = clientInfo_XML.getElementsByTagName("ContactName").item(0).getTextContent();
                }
                if (CardName.isEmpty()) {
                    CardName = clientInfo_XML.getElementsByTagName("ClientName").item(0).getTextContent();
                }

                // Each lookup takes item(0), so a missing element throws NullPointerException into
                // the catch below. That field and every later one keep their empty value.
                CardNumber = clientInfo_XML.getElementsByTagName("CC_No").item(0).getTextContent();
                CardExpiry = clientInfo_XML.getElementsByTagName("CC_Exp").item(0).getTextContent();
                Address = clientInfo_XML.getElementsByTagName("B_Address1").item(0).getTextContent();
                Address2 = clientInfo_XML.getElementsByTagName("B_Address2").item(0).getTextContent();
                City = clientInfo_XML.getElementsByTagName("B_City").item(0).getTextContent();
                Province = clientInfo_XML.getElementsByTagName("B_Province").item(0).getTextContent();
                PostalCode = clientInfo_XML.getElementsByTagName("B_PostalCode").item(0).getTextContent();
                Country = clientInfo_XML.getElementsByTagName("B_Country").item(0).getTextContent();
                Email = clientInfo_XML.getElementsByTagName("Email").item(0).getTextContent();
            }
            else {
                Logging.logError("Adapters.BillingInfo.BillingInfo()", "Invalid Server Response. Received XML: " + xml);
            }
        }
        catch(Exception ex) {
            Logging.logError("Adapters.BillingInfo.BillingInfo() Error processing data.", ex);
        }
    }

    /**
     * Address2, Province and Email are optional, and any of the other seven fields being empty
     * makes this true. Example: a reply without B_PostalCode stops parsing at that element, so
     * PostalCode, Country and Email stay empty and this returns true.
     */
    public boolean isIncomplete() {
        if (CardName.isEmpty()
                || CardNumber.isEmpty()
                || CardExpiry.isEmpty()
                || Address.isEmpty()
                || City.isEmpty()
                || PostalCode.isEmpty()
                || Country.isEmpty())
            return true;

        return false;
    }

    /**
     * Public mutable fields, filled here only by the constructor.
     */
    public String CardName;
    public String CardNumber;
    public String CardExpiry;
    public String Address;
    public String Address2;
    public String City;
    public String Province;
    public String PostalCode;
    public String Email;
    public String Country;
}
