/*
 * Holds server-supplied app settings in public statics, backed by a private SharedPreferences
 * file. Init loads the stored values, falling back to built-in defaults, then starts MobileAPI.
 * updateFromServer fetches an XML document and writes every field to preferences in one commit. It
 * then reloads the statics and, when the language or interface version strings differ from before,
 * calls the matching Lang and UiColors updates. updateInBackground runs that update on a new
 * thread, but only when the network is connected. NewerAppVersionAvailable compares the installed
 * version with LatestVersion part by part, using the nested AppVersion parser.
 */
package evviVel.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.w3c.dom.Document;

import evviVel.Controllers.MobileAPI;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;

/**
 * Cannot be instantiated; all state and behaviour are static.
 */
public class AppSettings {

    //--------------------------------------------------------------------------------------------------------
    // Variables
    //--------------------------------------------------------------------------------------------------------

    public static String ResellerId;
    public static String AppDescription;
    public static String WebSite;
    public static String CopyRight;
    public static String AboutText;
    public static String PrivacyPolicyUrl;
    public static String CS_Email;
    public static String CS_Phone;
    public static String LangResourcesVer;
    public static String InterfaceColorsVer;
    public static String LatestVersion;
    public static String API_Url;
    public static String API_Folder;
    /**
     * Kept as the raw server text, unlike AllowFreeCall, which is parsed before storing.
     */
    public static String ShowAddFunds;
    /**
     * Stored from the server text with Boolean.valueOf, so only true, in any letter case, gives
     * true.
     */
    public static Boolean AllowFreeCall;
    static String AppSignature;

    /**
     * Computed once when the class is first loaded, so it depends on App.PackageName already being
     * set; App.Init sets it before calling Init here.
     */
    private static String prefFileName = App.PackageName + ".app.pref";

    //--------------------------------------------------------------------------------------------------------
    // Initialization
    //--------------------------------------------------------------------------------------------------------

    public static void Init() {
        // Stored values are loaded before MobileAPI.Init runs, so any of these statics it reads
        // already hold stored or default values.
        LoadFromPreferences();
        MobileAPI.Init();
    }

    private AppSettings() {
    }

    //--------------------------------------------------------------------------------------------------------
    // Functions
    //--------------------------------------------------------------------------------------------------------

    private static void LoadFromPreferences() {

        Logging.logDebug("AppSettings.LoadFromPreferences", "Loading app settings from Shared Preferences...");

        SharedPreferences prefs = App.context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Each field gets its stored value or, on first run or when a key is missing, the default
        // given here; the server update writes the same keys, with ApiUrl and ApiFolder stored
        // under names that differ from their fields.
        ResellerId = prefs.getString("ResellerId", "");
        AppDescription = prefs.getString("AppDescription", "");
        WebSite = prefs.getString("WebSite", "");
        CopyRight = prefs.getString("CopyRight", "");
        AboutText = prefs.getString("AboutText", "");
        PrivacyPolicyUrl = prefs.getString("PrivacyPolicyUrl", "");
        CS_Email = prefs.getString("CS_Email", "");
        CS_Phone = prefs.getString("CS_Phone", "");
        LangResourcesVer = prefs.getString("LangResourcesVer", "20160101");
        InterfaceColorsVer = prefs.getString("InterfaceColorsVer", "20160101");
        LatestVersion = prefs.getString("LatestVersion", "1.0.0");
        API_Url = prefs.getString("ApiUrl", "https://api.dialer.example");
        API_Folder = prefs.getString("ApiFolder", "/mobi/Oye/");
        ShowAddFunds = prefs.getString("ShowAddFunds", "true");
        AllowFreeCall = prefs.getBoolean("AllowFreeCall", false);

        AppSignature = prefs.getString("AppSignature", "");

    }

    public static void updateInBackground() {
        // When offline nothing is scheduled and no retry follows; the stored values stay in use.
        if (Network.isConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs the whole update, including any language and colour refresh, off the
                    // calling thread.
                    updateFromServer();
                }
            }).start();

        }
    }

    public static void updateFromServer() {

        Logging.logDebug("AppSettings.updateFromServer", "Updating app settings from Server...");

        // Saved so the finally block can tell whether the server sent new version strings.
        String oldLangVer = LangResourcesVer;
        String oldColorsVer = InterfaceColorsVer;

        try {

            String xmlPayload = MobileAPI.getAppSettings();

            Logging.logDebug("AppSettings.updateFromServer", "Response Received: " + xmlPayload);

            // A null document means nothing is written, but the finally block still reloads and
            // compares.
            Document xmlDoc = Utils.getXmlDocument(xmlPayload);
            if (xmlDoc != null) {
                SharedPreferences prefs = App.context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // If any tag is missing, item(0) returns null and getTextContent throws; the catch
                // then skips commit, so none of the puts in this block are saved.
                editor.putString("ResellerId", xmlDoc.getElementsByTagName("ResellerId").item(0).getTextContent());
                editor.putString("AppDescription", xmlDoc.getElementsByTagName("AppDescription").item(0).getTextContent());
                editor.putString("ApiUrl", xmlDoc.getElementsByTagName("ApiUrl").item(0).getTextContent());
                editor.putString("ApiFolder", xmlDoc.getElementsByTagName("ApiFolder").item(0).getTextContent());
                editor.putString("WebSite", xmlDoc.getElementsByTagName("WebSite").item(0).getTextContent());
                editor.putString("CopyRight", xmlDoc.getElementsByTagName("CopyRight").item(0).getTextContent());
                editor.putString("AboutText", xmlDoc.getElementsByTagName("AboutText").item(0).getTextContent());
                editor.putString("PrivacyPolicyUrl", xmlDoc.getElementsByTagName("PrivacyPolicyUrl").item(0).getTextContent());
                editor.putString("CS_Email", xmlDoc.getElementsByTagName("CS_Email").item(0).getTextContent());
                editor.putString("CS_Phone", xmlDoc.getElementsByTagName("CS_Phone").item(0).getTextContent());
                // The XML tag names here differ from the preference keys, for example ResourcesVer
                // is stored as LangResourcesVer.
                editor.putString("LangResourcesVer", xmlDoc.getElementsByTagName("ResourcesVer").item(0).getTextContent());
                editor.putString("InterfaceColorsVer", xmlDoc.getElementsByTagName("InterfaceVer").item(0).getTextContent());
                editor.putString("LatestVersion", xmlDoc.getElementsByTagName("LatestAndroidVersion").item(0).getTextContent());
                editor.putString("ShowAddFunds", xmlDoc.getElementsByTagName("ShowAddFunds").item(0).getTextContent());
                editor.putBoolean("AllowFreeCall", Boolean.valueOf(xmlDoc.getElementsByTagName("AllowFreeCall").item(0).getTextContent()));

                editor.putString("AppSignature", xmlDoc.getElementsByTagName("AppSignature").item(0).getTextContent());

                // commit writes to disk synchronously on the calling thread; updateInBackground
                // keeps that off its caller's thread.
                editor.commit();
            }
        } catch (Exception ex) {
            Logging.logError("AppSettings.updateFromServer", ex);
        } finally {
            //Update the app settings
            LoadFromPreferences();

            //Update Language from server
            if (!oldLangVer.equals(LangResourcesVer)) {
                // The check is plain string equality, so any change, older or newer, triggers the
                // update, while an unchanged value or a failed fetch does not.
                Logging.logDebug("AppSettings.updateFromServer", "Updating Language from Server");
                Lang.updateFromServer();
            }

            // Colours are reloaded from storage on every run, even when the interface version is
            // unchanged.
            UiColors.Init();

            //Update Interface colors from server
            if (!oldColorsVer.equals(InterfaceColorsVer)) {
                Logging.logDebug("AppSettings.updateFromServer", "Updating resources from Server");
                // Called synchronously after UiColors.Init, so the colour fetch and its own reload
                // finish before this method returns.
                UiColors.updateFromServer();
            }
        }
    }


    public static boolean NewerAppVersionAvailable() {

        boolean ret = false;

        // If a version string has fewer than three dot-separated parts, the parts it lacks stay
        // 0.
        AppVersion inst = new AppVersion(App.version);
        // An empty or unreadable LatestVersion gives 0.0.0, which is not newer than an installed
        // 2.1.15.
        AppVersion last = new AppVersion(LatestVersion);

        // For example, installed 2.1.15 and latest 2.2.0 have equal Major and Middle 2 over 1, so
        // this is true.
        ret = last.IsNewerThan(inst);

        Logging.logInfo("Startup.AppVersionCheck", (ret ? "New version available." : "Latest version installed") + "  Installed ver: " + inst.ver + "    Latest ver: " + last.ver);

        return ret;
    }

    /**
     * Parses a dotted version string into three numbers for ordering.
     */
    static class AppVersion {
        String ver;
        long Major, Middle;
        long Minor;

        /**
         * Major, Middle and Minor are the first three parts, each read as a whole number. For
         * example, "2.10.15" gives Major 2, Middle 10 and Minor 15. Extra parts are ignored.
         */
        public AppVersion(String _ver) {
            try {
                ver = _ver;
                // Parts are parsed in order and parsing stops at the first failure, so 2.x.3 keeps
                // Major 2 and leaves Middle and Minor at 0; a null string leaves ver null and all
                // parts 0.
                String[] vs = _ver.split("\\.");
                Major = Long.parseLong(vs[0]);
                Middle = Long.parseLong(vs[1]);
                Minor = Long.parseLong(vs[2]);
            } catch (Exception ex) {
            }
        }

        /**
         * Returns false for equal versions, because the first part that differs must be strictly
         * greater.
         */
        public boolean IsNewerThan(AppVersion _cmp) {
            if (Major > _cmp.Major) return true;
            // Middle only counts within the same Major, and Minor within the same Middle
            if (Major < _cmp.Major) return false;
            if (Middle != _cmp.Middle) return Middle > _cmp.Middle;
            return (Minor > _cmp.Minor);
        }
    }
}
