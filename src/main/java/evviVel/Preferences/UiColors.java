/*
 * Supplies the interface colour scheme as six-digit hex strings in public statics, backed by a
 * private SharedPreferences file. Until Init loads that file, the fields hold their compiled-in
 * defaults, and loading uses the same defaults for any key not yet stored. updateFromServer
 * fetches an XML document, saves every colour in one commit and then always reloads the statics,
 * while updateInBackground runs it on a new thread only when the network is connected. getColor
 * turns one of these strings into a packed colour int for views.
 */
package evviVel.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.w3c.dom.Document;

import evviVel.Controllers.MobileAPI;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;

/**
 * All members are static; callers read the fields directly and convert them with getColor.
 */
public class UiColors {

    //--------------------------------------------------------------------------------------------------------
    // Variables
    //--------------------------------------------------------------------------------------------------------

    public static String TITLE_BAR = "3F91E9";
    /**
     * Each default here is repeated in LoadFromPreferences; if the two lists differ, the colour
     * shown before and after the first load differs too.
     */
    public static String SUB_TITLE = "9EC8F4";
    public static String CANVAS = "F5F5F9";
    public static String SIDE_BAR_BG = "F1F1F2";
    public static String INPUT_BG = "DADBDF";
    public static String INPUT_BUTTON = "55C8EA";
    public static String LOGIN_BUTTON = "213F99";
    public static String TABS_BG = "FBAF42";
    public static String TABS_SELECTED_BG = "E69641";
    public static String MSG_IN_BG = "CCEEFA";
    public static String MSG_OUT_BG = "CCE7E0";
    public static String HIGH_LIGHT = "CCDDE6";
    public static String TEXT_COLOR = "231F20";
    public static String TEXT_LIGHT = "FFFFFF";
    public static String MSG_SUCC_BG = "C7E5C1";
    public static String MSG_SUCC_BRD = "176A41";
    public static String MSG_FAIL_BG = "FAD8DA";
    public static String MSG_FAIL_BRD = "860006";
    public static String DIAL_PAD_TEXT = "F8F8FF";
    public static String DIAL_PAD_BG = "0072bc";

    /**
     * Fixed when the class is first loaded, so App.PackageName must be set by then; this is a
     * separate file from the one AppSettings uses.
     */
    private static String prefFileName = App.PackageName + ".colors.pref";

    //--------------------------------------------------------------------------------------------------------
    // Initialization
    //--------------------------------------------------------------------------------------------------------
    public static void Init() {
        // Also called from AppSettings.updateFromServer after each settings update, so the colours
        // are reread from storage then.
        LoadFromPreferences();
    }

    //--------------------------------------------------------------------------------------------------------
    // Functions
    //--------------------------------------------------------------------------------------------------------
    public static int getColor(String rgb) {
        // Expects exactly six hex digits with no leading #; for example, 3F91E9 gives red 63,
        // green 145 and blue 233, and letter case does not matter, as in 0072bc. A shorter string
        // throws StringIndexOutOfBoundsException and a non-hex digit throws NumberFormatException.
        int red = Integer.parseInt(rgb.substring(0, 2), 16);
        int green = Integer.parseInt(rgb.substring(2, 4), 16);
        int blue = Integer.parseInt(rgb.substring(4), 16);
        // Color.rgb sets alpha to 255, so the result is always opaque.
        return Color.rgb(red, green, blue);
    }

    private static void LoadFromPreferences() {

        Logging.logDebug("UiColors.LoadFromPreferences", "Loading Interface Colors from Shared Preferences...");

        // Only reads; any missing key falls back to the literal default given below.
        SharedPreferences prefs = App.context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);

        TITLE_BAR = prefs.getString("TITLE_BAR", "3F91E9");
        SUB_TITLE = prefs.getString("SUB_TITLE", "9EC8F4");
        CANVAS = prefs.getString("CANVAS", "F5F5F9");
        SIDE_BAR_BG = prefs.getString("SIDE_BAR_BG", "F1F1F2");
        INPUT_BG = prefs.getString("INPUT_BG", "DADBDF");
        INPUT_BUTTON = prefs.getString("INPUT_BUTTON", "55C8EA");
        LOGIN_BUTTON = prefs.getString("LOGIN_BUTTON", "213F99");
        TABS_BG = prefs.getString("TABS_BG", "FBAF42");
        TABS_SELECTED_BG = prefs.getString("TABS_SELECTED_BG", "E69641");
        MSG_IN_BG = prefs.getString("MSG_IN_BG", "CCEEFA");
        MSG_OUT_BG = prefs.getString("MSG_OUT_BG", "CCE7E0");
        HIGH_LIGHT = prefs.getString("HIGH_LIGHT", "CCDDE6");
        TEXT_COLOR = prefs.getString("TEXT_COLOR", "231F20");
        TEXT_LIGHT = prefs.getString("TEXT_LIGHT", "FFFFFF");
        MSG_SUCC_BG = prefs.getString("MSG_SUCC_BG", "C7E5C1");
        MSG_SUCC_BRD = prefs.getString("MSG_SUCC_BRD", "176A41");
        MSG_FAIL_BG = prefs.getString("MSG_FAIL_BG", "FAD8DA");
        MSG_FAIL_BRD = prefs.getString("MSG_FAIL_BRD", "860006");
        DIAL_PAD_TEXT = prefs.getString("DIAL_PAD_TEXT", "F8F8FF");
        DIAL_PAD_BG = prefs.getString("DIAL_PAD_BG", "0072bc");

    }

    public static void updateInBackground() {
        // When offline nothing is scheduled and the current colours stay.
        if (Network.isConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateFromServer();
                }
            }).start();

        }
    }

    public static void updateFromServer() {

        Logging.logDebug("UiColors.updateFromServer", "Updating Interface Settings from Server...");

        try {
            // The fetch, parsing and commit all happen on the calling thread.
            String xmlPayload = MobileAPI.getAppInterface();

            Logging.logDebug("UiColors.updateFromServer", "Response Received: " + xmlPayload);

            Document xmlDoc = Utils.getXmlDocument(xmlPayload);
            // A null document skips the write, but the finally block still reloads.
            if (xmlDoc != null) {
                SharedPreferences prefs = App.context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // XML tag names differ from the preference keys, for example TitleBar is stored as
                // TITLE_BAR. If any tag is missing, item(0) is null and getTextContent throws, so
                // commit is skipped and no colour from this response is saved. Values are stored
                // as received and are parsed only later, by getColor.
                editor.putString("TITLE_BAR", xmlDoc.getElementsByTagName("TitleBar").item(0).getTextContent());
                editor.putString("SUB_TITLE", xmlDoc.getElementsByTagName("SubTitle").item(0).getTextContent());
                editor.putString("CANVAS", xmlDoc.getElementsByTagName("Canvas").item(0).getTextContent());
                editor.putString("SIDE_BAR_BG", xmlDoc.getElementsByTagName("SideBarBg").item(0).getTextContent());
                editor.putString("INPUT_BG", xmlDoc.getElementsByTagName("InputBg").item(0).getTextContent());
                editor.putString("INPUT_BUTTON", xmlDoc.getElementsByTagName("InputButton").item(0).getTextContent());
                editor.putString("LOGIN_BUTTON", xmlDoc.getElementsByTagName("LoginButton").item(0).getTextContent());
                editor.putString("TABS_BG", xmlDoc.getElementsByTagName("TabsBg").item(0).getTextContent());
                editor.putString("TABS_SELECTED_BG", xmlDoc.getElementsByTagName("TabsSelectedBg").item(0).getTextContent());
                editor.putString("MSG_IN_BG", xmlDoc.getElementsByTagName("MsgInBg").item(0).getTextContent());
                editor.putString("MSG_OUT_BG", xmlDoc.getElementsByTagName("MsgOutBg").item(0).getTextContent());
                editor.putString("HIGH_LIGHT", xmlDoc.getElementsByTagName("Highlight").item(0).getTextContent());
                editor.putString("TEXT_COLOR", xmlDoc.getElementsByTagName("TextColor").item(0).getTextContent());
                editor.putString("TEXT_LIGHT", xmlDoc.getElementsByTagName("TextLight").item(0).getTextContent());
                editor.putString("MSG_SUCC_BG", xmlDoc.getElementsByTagName("MsgSuccBg").item(0).getTextContent());
                editor.putString("MSG_SUCC_BRD", xmlDoc.getElementsByTagName("MsgSuccBrd").item(0).getTextContent());
                editor.putString("MSG_FAIL_BG", xmlDoc.getElementsByTagName("MsgFailBg").item(0).getTextContent());
                editor.putString("MSG_FAIL_BRD", xmlDoc.getElementsByTagName("MsgFailBrd").item(0).getTextContent());
                editor.putString("DIAL_PAD_TEXT", xmlDoc.getElementsByTagName("DialpadText").item(0).getTextContent());
                editor.putString("DIAL_PAD_BG", xmlDoc.getElementsByTagName("DialpadBg").item(0).getTextContent());

                // Saves all twenty values at once, writing synchronously.
                editor.commit();
            }

        } catch (Exception ex) {
            // Failures are only logged; colours stored by earlier runs remain in use.
            Logging.logError("UiColors.updateFromServer", ex);
        } finally {
            //Reload the interface colors
            LoadFromPreferences();
        }

    }
}
