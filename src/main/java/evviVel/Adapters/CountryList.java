/*
 * Holds the names of countries available for calling in a single instance created on first access.
 * The names are fetched once from MobileAPI.CallingCountryList with the saved client id, key, line
 * number and registered number. The reply's Country elements are read in document order, and each
 * one's first CountryName text fills one slot of List.
 */
package evviVel.Adapters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import evviVel.Controllers.MobileAPI;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

// Singleton
public class CountryList {
    private static CountryList _instance;

    public static CountryList getInstance() {
        if (_instance==null) {
            _instance = new CountryList();
        }
        return _instance;
    }

    private CountryList() {
        Logging.logInfo("Adapters.CountryList.CountryList()", "Initializing");
        String xml = "";

        try {
            xml = MobileAPI.CallingCountryList(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo());
            Logging.logDebug("Adapters.CountryList.CountryList().CallingCountryList", "Server Response: " +  xml);

            // If the reply is empty, has no Country elements or fails to parse, List stays null.
            if (!xml.isEmpty()) {

                Document xmlResponse = Utils.getXmlDocument(xml);

                NodeList countryListNode = xmlResponse.getElementsByTagName("Country");

                if (countryListNode.getLength() > 0) {
                    List = new String[countryListNode.getLength()];
                    for (int i = 0; i < countryListNode.getLength(); i++) {
                        // A Country element without a CountryName child throws into the catch
                        // below, leaving this slot and all later ones null.
                        List[i] = ((Element) countryListNode.item(i)).getElementsByTagName("CountryName").item(0).getTextContent();
                    }
                }
                else {
                    Logging.logError("Adapters.CountryList.CountryList()", "Invalid Server Response. Received XML: " + xml);
                }
            }
            else {
                Logging.logError("Adapters.CountryList.CountryList().", "No response received from Server");
            }

        }
        catch(Exception ex) {
            Logging.logError("Adapters.CountryList.CountryList() Error processing data. Received XML: " + xml, ex);
        }
    }

    /**
     * Public array, null until a reply with at least one Country element has been read.
     */
    public String [] List;
}
