/*
 * Holds the app's user-facing texts as public static String fields that screens read directly,
 * starting from built-in English values that a server download can replace. Init sets the
 * per-package preferences file name and copies any stored texts into the fields. updateFromServer,
 * called directly or through updateInBackground, fetches an XML document, writes one preference
 * entry per text tag in a single commit, and then reloads the fields from that file whether or not
 * the download worked. The preferences file is the only state shared by the two paths, so Init
 * must run before any update; otherwise the download lands in a file that Init later ignores.
 * Twelve fields near the end are never loaded or updated and keep their declared text.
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
 * Every member is static and the constructor is private, so one set of texts exists per process
 * and every caller shares it. Fields are read directly as Lang.NAME, with no getter that could
 * trigger a load, so Init must already have run when a screen reads them if stored texts are
 * wanted. Java runs the field initializers below when the class is initialized, before any static
 * method here executes, so the English texts are in place even before Init.
 */
public class Lang {
    //Prefs file
    private static String prefFileName = "lang.pref";

    /**
     * Empty private constructor: nothing may create an instance, and there is no instance state to
     * set up.
     */
    private Lang() { }

    /**
     * Needs a Context whose getPackageName and getSharedPreferences work, and is normally called
     * once during startup. Calling it again recomputes the same name and reloads the same file, so
     * a repeat call only refreshes the fields. Until it runs, the fields hold their declared
     * English texts and prefFileName still holds the bare default name.
     */
    public static void Init(Context context) {
        // This must come before the load on the next line, because LoadFromPreferences opens
        // whatever name prefFileName holds at that moment. Example: for a package a.b.c the file
        // becomes a.b.c.lang.pref. If the load ran first it would open lang.pref, which
        // updateFromServer does not write once Init has run, and every field would show its
        // fallback text.
        prefFileName = context.getPackageName() + ".lang.pref";
        // Fills the fields from whatever the last successful download stored. On a first run the
        // file is empty, so every getString returns its fallback and the fields keep their English
        // texts.
        LoadFromPreferences(context);
    }

    /**
     * Copies each stored text into its public field, falling back per key to the English text
     * passed to getString, so a missing file or key gives the built-in text rather than null.
     * Within this class it is the only code that assigns the fields after class initialization. It
     * runs at Init and again at the end of every updateFromServer call, on whatever thread made
     * that call.
     */
    private static void LoadFromPreferences(Context context){
        Logging.logDebug("Lang.LoadFromPreferences", "Loading Language Resources from Shared Preferences...");

        // getSharedPreferences creates the file on first use and returns one cached object per
        // name within a process, so a load right after the commit in updateFromServer sees the
        // committed values. MODE_PRIVATE restricts the file to this app.
        SharedPreferences prefs = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        //Loading the string resources from shared preferences

        ABOUTUS_LBL_CUSTSERVICE = prefs.getString("ABOUTUS_LBL_CUSTSERVICE", "Customer Service");
        // Every line in this method follows one pattern: key K is looked up and assigned to the
        // field of the same name, with that field's English text as the fallback. The key strings
        // must equal the keys put in updateFromServer character for character. If they differ, a
        // download is stored under one key and read under another, and the field silently keeps
        // its fallback.
        ABOUTUS_LBL_VERSION = prefs.getString("ABOUTUS_LBL_VERSION", "Version");
        // The key and the field both use the spelling NUMER. Renaming the key string here without
        // changing the matching put in updateFromServer breaks the link to the stored value.
        CONTACT_PICKER_SELECT_NUMER = prefs.getString("CONTACT_PICKER_SELECT_NUMER", "Please select phone number");
        // CONTACTS_CANCEL, GEN_CANCEL and TOPUPCONFIRMATION_BTN_CANCEL all fall back to Cancel but
        // read three separate keys, so a download may word them differently.
        CONTACTS_CANCEL = prefs.getString("CONTACTS_CANCEL", "Cancel");
        CONTACTS_FREECALL = prefs.getString("CONTACTS_FREECALL", "Free Oye Call");
        CONTACTS_HEADING = prefs.getString("CONTACTS_HEADING", "Contact Details");
        CONTACTS_HOME = prefs.getString("CONTACTS_HOME", "Home");
        CONTACTS_MIN = prefs.getString("CONTACTS_MIN", "min");
        CONTACTS_MOBILE = prefs.getString("CONTACTS_MOBILE", "Mobile");
        CONTACTS_TITLE = prefs.getString("CONTACTS_TITLE", "Contacts");
        CONTACTS_WORK = prefs.getString("CONTACTS_WORK", "Work");
        // getString returns the stored value whenever the key exists, even when the server element
        // had no text. The fallback therefore covers only keys that were never written.
        DIALER_MSG_ENTERVALIDPHONENO = prefs.getString("DIALER_MSG_ENTERVALIDPHONENO", "Please enter a valid phone number starting with countrycode");
        DIALER_MSG_FAILEDSIP = prefs.getString("DIALER_MSG_FAILEDSIP", "Failed to register sip account");
        DIALER_MSG_INVALIDNO = prefs.getString("DIALER_MSG_INVALIDNO", "Invalid phone number");
        DIALER_MSG_PLEASEDIAL = prefs.getString("DIALER_MSG_PLEASEDIAL", "Please dial a number.");
        DIALER_TITLE = prefs.getString("DIALER_TITLE", "Dialer");
        FUNDS_ADDRESS1 = prefs.getString("FUNDS_ADDRESS1", "Address 1");
        FUNDS_ADDRESS2 = prefs.getString("FUNDS_ADDRESS2", "Address 2");
        FUNDS_BILLING_INFO = prefs.getString("FUNDS_BILLING_INFO", "Billing Info");
        FUNDS_BILLINGADDRESS = prefs.getString("FUNDS_BILLINGADDRESS", "Billing Address");
        // FUNDS_BTN_CHARGE and FUNDS_CHARGECREDITCARD share one fallback text but read separate
        // keys, which come from the server tags funds_btn_Charge and funds_chargeCreditCard.
        FUNDS_BTN_CHARGE = prefs.getString("FUNDS_BTN_CHARGE", "Charge my Credit Card");
        FUNDS_CARDINFO = prefs.getString("FUNDS_CARDINFO", "Card Information");
        FUNDS_CARDNAME = prefs.getString("FUNDS_CARDNAME", "Credit Card Name");
        FUNDS_CARDNO = prefs.getString("FUNDS_CARDNO", "Credit Card Number");
        FUNDS_CHARGECREDITCARD = prefs.getString("FUNDS_CHARGECREDITCARD", "Charge my Credit Card");
        FUNDS_CITY = prefs.getString("FUNDS_CITY", "City");
        FUNDS_CREDIT_CARD = prefs.getString("FUNDS_CREDIT_CARD", "Credit Card");
        FUNDS_CVV = prefs.getString("FUNDS_CVV", "Security Code (CVV)");
        FUNDS_EMAIL = prefs.getString("FUNDS_EMAIL", "Email Address");
        FUNDS_EXPMONTH = prefs.getString("FUNDS_EXPMONTH", "Exp Month");
        FUNDS_EXPYEAR = prefs.getString("FUNDS_EXPYEAR", "Exp Year");
        FUNDS_HEADING = prefs.getString("FUNDS_HEADING", "Add Funds");
        FUNDS_MSG_CARDNAME_INV = prefs.getString("FUNDS_MSG_CARDNAME_INV", "Please enter a valid Name");
        FUNDS_MSG_EMAIL = prefs.getString("FUNDS_MSG_EMAIL", "Please provide a valid email address");
        FUNDS_MSG_EXP_DATE = prefs.getString("FUNDS_MSG_EXP_DATE", "Invalid credit card expiry, select a future date");
        FUNDS_MSG_FILLADDRESS = prefs.getString("FUNDS_MSG_FILLADDRESS", "Please provide a valid Address");
        FUNDS_MSG_FILLCITY = prefs.getString("FUNDS_MSG_FILLCITY", "Please provide a valid City name");
        FUNDS_MSG_FILLCVV = prefs.getString("FUNDS_MSG_FILLCVV", "Please provide security code (CVV/CVD) from back of your card");
        FUNDS_MSG_FILLSTATE = prefs.getString("FUNDS_MSG_FILLSTATE", "Please provide State/Province");
        FUNDS_MSG_INVALIDCARDNO = prefs.getString("FUNDS_MSG_INVALIDCARDNO", "Credit Card number is not valid.");
        FUNDS_MSG_POSTALCODE = prefs.getString("FUNDS_MSG_POSTALCODE", "Please provide a valid Postal/Zip code");
        FUNDS_MSG_SELECTAMOUNT = prefs.getString("FUNDS_MSG_SELECTAMOUNT", "Please select an amount");
        FUNDS_MSG_SELECTCARDNAME = prefs.getString("FUNDS_MSG_SELECTCARDNAME", "Please provide name on Credit Card");
        FUNDS_MSG_SELECTEXPMONTH = prefs.getString("FUNDS_MSG_SELECTEXPMONTH", "Please select Exp. Month.");
        FUNDS_MSG_SELECTEXPYEAR = prefs.getString("FUNDS_MSG_SELECTEXPYEAR", "Please select Exp. Year.");
        FUNDS_NEXT = prefs.getString("FUNDS_NEXT", "Next");
        FUNDS_POSTALCODE = prefs.getString("FUNDS_POSTALCODE", "Zip/Postal Code");
        FUNDS_PROVINCE = prefs.getString("FUNDS_PROVINCE", "Province");
        FUNDS_SAVE_BILLING = prefs.getString("FUNDS_SAVE_BILLING", "Save Billing Info");
        // This fallback contains non-ASCII dash characters. So do a few other texts: the ellipsis
        // in GEN_LOADING and the curly apostrophes in LOGIN_LBL_NOPASSCODE and
        // TOPUP_LBL_RECEPIENTNO. The source must be compiled as UTF-8 for these characters to come
        // out as written.
        FUNDS_SELECTAMOUNT = prefs.getString("FUNDS_SELECTAMOUNT", "——Select Amount——");
        FUNDS_STATE = prefs.getString("FUNDS_STATE", "State");
        GEN_CALL_CALLBACK = prefs.getString("GEN_CALL_CALLBACK", "Callback");
        GEN_CALL_LOCAL = prefs.getString("GEN_CALL_LOCAL", "Direct Access");
        GEN_CALL_VOIP = prefs.getString("GEN_CALL_VOIP", "VoIP call");
        GEN_CANCEL = prefs.getString("GEN_CANCEL", "Cancel");
        GEN_CHECK_INPUT_RETRY = prefs.getString("GEN_CHECK_INPUT_RETRY", "Please check your input and try again");
        GEN_CLOSE = prefs.getString("GEN_CLOSE", "Close");
        GEN_CONTINUE = prefs.getString("GEN_CONTINUE", "Continue");
        GEN_DISMISS = prefs.getString("GEN_DISMISS", "Dismiss");
        GEN_DONE = prefs.getString("GEN_DONE", "Done");
        GEN_FAILEDENABLESIP = prefs.getString("GEN_FAILEDENABLESIP", "Failed to enable VoIP Calling");
        GEN_FAILEDTOSAVEANNOUNCEMENTS = prefs.getString("GEN_FAILEDTOSAVEANNOUNCEMENTS", "Failed to save Announcements");
        // PART1 ends without a trailing space and PART2 begins without a leading one. Together
        // they repeat the GEN_INTERNETREQUIRED sentence, split where its placeholder sits. Joining
        // them around a name without adding spaces runs the words together.
        GEN_INTERNETMSGPART1 = prefs.getString("GEN_INTERNETMSGPART1", "Could not connect to internet, Internet connection is required for");
        GEN_INTERNETMSGPART2 = prefs.getString("GEN_INTERNETMSGPART2", "to work properly. Please connect to the Internet and try again.");
        // The fallback carries the token %@, which is not a java.util.Formatter conversion. The
        // PART1 and PART2 pair above carries the same sentence with no token at all.
        GEN_INTERNETREQUIRED = prefs.getString("GEN_INTERNETREQUIRED", "Could not connect to internet, Internet connection is required for %@ to work properly. Please connect to the Internet and try again.");
        GEN_INVALID_SERVER_RESPONSE = prefs.getString("GEN_INVALID_SERVER_RESPONSE", "Unexpected server response, please check your input and try again.");
        GEN_LOADING = prefs.getString("GEN_LOADING", "Loading…");
        GEN_MESSAGE = prefs.getString("GEN_MESSAGE", "Message");
        // The \n\n escapes put a blank line between the two sentences. A server text keeps
        // whatever line breaks its XML element holds, because getTextContent returns the element's
        // character data.
        GEN_MICACCESS = prefs.getString("GEN_MICACCESS", "This app requires access to your device's Microphone.\n\nPlease enable Microphone access for this app in Settings / Privacy / Microphone");
        GEN_MICACCESSDENIED = prefs.getString("GEN_MICACCESSDENIED", "Microphone Access Denied");
        GEN_NETWORKNOTAVAILABLE = prefs.getString("GEN_NETWORKNOTAVAILABLE", "Internet not available");
        // The single %s takes one String.format argument. The server text replaces this fallback
        // without any check, so a download with two %s placeholders would make a one-argument
        // String.format call throw MissingFormatArgumentException. A download with none would
        // print without the argument.
        GEN_NEW_VERSION_AVAILABLE = prefs.getString("GEN_NEW_VERSION_AVAILABLE", "A newer version of %s now available. Install?");
        GEN_NOSERVER_CHECKINTERNET = prefs.getString("GEN_NOSERVER_CHECKINTERNET", "Could not communicate with server, please check internet connection and try again");
        GEN_NOTCONNECTTOSERVER = prefs.getString("GEN_NOTCONNECTTOSERVER", "Could not connect to server.");
        GEN_OK = prefs.getString("GEN_OK", "OK");
        GEN_OKTHANKS = prefs.getString("GEN_OKTHANKS", "Okay, Thanks");
        GEN_PLEASE_WAIT = prefs.getString("GEN_PLEASE_WAIT", "Please Wait...");
        GEN_PRIVACY_POLICY = prefs.getString("GEN_PRIVACY_POLICY", "Privacy Policy");
        GEN_PROBLEM_PROCESSING = prefs.getString("GEN_PROBLEM_PROCESSING", "There was some problem in processing your request");
        GEN_PULLUPTOREFRESH = prefs.getString("GEN_PULLUPTOREFRESH", "Pull up to refresh...");
        GEN_RELEASETOREFRESH = prefs.getString("GEN_RELEASETOREFRESH", "Release to refresh...");
        GEN_WARNING = prefs.getString("GEN_WARNING", "Warning");
        INVITE_BTN_INVITE = prefs.getString("INVITE_BTN_INVITE", "INVITE & EARN");
        INVITE_HEADING = prefs.getString("INVITE_HEADING", "From");
        INVITE_LBL_ALL = prefs.getString("INVITE_LBL_ALL", "All");
        INVITE_LBL_SELECTCONTACTS = prefs.getString("INVITE_LBL_SELECTCONTACTS", "Select Contacts");
        INVITE_TITLE = prefs.getString("INVITE_TITLE", "Invite Friends");
        INVITE_YOUR_NAME = prefs.getString("INVITE_YOUR_NAME", "Your Name");
        LOGIN_BTN_ACTIVATE = prefs.getString("LOGIN_BTN_ACTIVATE", "Activate");
        LOGIN_BTN_LOGIN = prefs.getString("LOGIN_BTN_LOGIN", "Log In");
        LOGIN_LBL_CALLME = prefs.getString("LOGIN_LBL_CALLME", "Call Me");
        LOGIN_LBL_ENTER_CODE_SENT = prefs.getString("LOGIN_LBL_ENTER_CODE_SENT", "Enter Passcode (sent in sms)");
        LOGIN_LBL_ENTERMOBILE = prefs.getString("LOGIN_LBL_ENTERMOBILE", "Enter your mobile number");
        LOGIN_LBL_ENTERPASSCODE = prefs.getString("LOGIN_LBL_ENTERPASSCODE", "Enter passcode");
        LOGIN_LBL_LOGIN = prefs.getString("LOGIN_LBL_LOGIN", "Login");
        LOGIN_LBL_NEWCLIENT = prefs.getString("LOGIN_LBL_NEWCLIENT", "New Client. Welcome !");
        LOGIN_LBL_NOPASSCODE = prefs.getString("LOGIN_LBL_NOPASSCODE", "Didn’t get passcode?");
        LOGIN_LBL_PASSCODESENT = prefs.getString("LOGIN_LBL_PASSCODESENT", "Passcode sent in text");
        // LOGIN_LBL_VERSION and ABOUTUS_LBL_VERSION both fall back to Version but read separate
        // keys, filled from the tags login_lbl_version and aboutUs_lbl_version.
        LOGIN_LBL_VERSION = prefs.getString("LOGIN_LBL_VERSION", "Version");
        LOGIN_MSG_CALLSETUPREQFAILED = prefs.getString("LOGIN_MSG_CALLSETUPREQFAILED", "Login request failed, please try again!!!");
        LOGIN_MSG_ENTERPASSCODE = prefs.getString("LOGIN_MSG_ENTERPASSCODE", "Please Enter Passcode");
        LOGIN_MSG_ENTERPHONE = prefs.getString("LOGIN_MSG_ENTERPHONE", "Please Enter PhoneNumber");
        LOGIN_MSG_ENTERPROMOCODE = prefs.getString("LOGIN_MSG_ENTERPROMOCODE", "Please Enter Promocode");
        LOGIN_MSG_LOGINFAILED = prefs.getString("LOGIN_MSG_LOGINFAILED", "Login failed");
        LOGIN_MSG_NOPINRECEIVE = prefs.getString("LOGIN_MSG_NOPINRECEIVE", "Couldn't read server response, try again after 2 minutes");
        LOGIN_MSG_PASSCODE_RECEIVED = prefs.getString("LOGIN_MSG_PASSCODE_RECEIVED", "Passcode is received via text message");
        LOGIN_PHONENO_INVLID = prefs.getString("LOGIN_PHONENO_INVLID", "Invalid phone number, please enter your phone number starting with country code");
        // MENU_ADDFUNDS shares its fallback with FUNDS_HEADING, yet each has its own key. Changing
        // one text on the server leaves the other as it was.
        MENU_ABOUTUS = prefs.getString("MENU_ABOUTUS", "About Us");
        MENU_ADDFUNDS = prefs.getString("MENU_ADDFUNDS", "Add Funds");
        MENU_BALANCE = prefs.getString("MENU_BALANCE", "Balance");
        MENU_CALLOPTIONS = prefs.getString("MENU_CALLOPTIONS", "Call Options");
        MENU_CALLRATES = prefs.getString("MENU_CALLRATES", "Call Rates");
        MENU_INVITEFRIENDS = prefs.getString("MENU_INVITEFRIENDS", "Invite Friends & Earn Credits");
        MENU_LOGOUT = prefs.getString("MENU_LOGOUT", "Logout");
        MENU_PHONE = prefs.getString("MENU_PHONE", "Phone");
        NEWSMS_HEADING = prefs.getString("NEWSMS_HEADING", "New Message");
        OPTIONS_LBL_ANNOUNCEBALANCE = prefs.getString("OPTIONS_LBL_ANNOUNCEBALANCE", "Announce Balance");
        OPTIONS_LBL_ANNOUNCEMENT = prefs.getString("OPTIONS_LBL_ANNOUNCEMENT", "Announcements");
        OPTIONS_LBL_ANNOUNCEMINUTES = prefs.getString("OPTIONS_LBL_ANNOUNCEMINUTES", "Announce Minutes");
        OPTIONS_LBL_CALLTYPE = prefs.getString("OPTIONS_LBL_CALLTYPE", "Call Type");
        OPTIONS_LBL_USEWIFI = prefs.getString("OPTIONS_LBL_USEWIFI", "Use Wifi When Available");
        OPTIONS_MSG_NOT_SAVED = prefs.getString("OPTIONS_MSG_NOT_SAVED", "Couldn't update settings on the server, please try again later.");
        RATES_HEADING = prefs.getString("RATES_HEADING", "Rates Calculator");
        RATES_LBL_AREA = prefs.getString("RATES_LBL_AREA", "Area");
        RATES_LBL_BYAREA = prefs.getString("RATES_LBL_BYAREA", "By Area");
        RATES_LBL_BYNUMBER = prefs.getString("RATES_LBL_BYNUMBER", "By Number");
        RATES_LBL_COUNTRY = prefs.getString("RATES_LBL_COUNTRY", "Country");
        RATES_LBL_INTLNO = prefs.getString("RATES_LBL_INTLNO", "International Number");
        RATES_LBL_MINUTES = prefs.getString("RATES_LBL_MINUTES", "minutes");
        RATES_LBL_YOURRATE = prefs.getString("RATES_LBL_YOURRATE", "Your Rates");
        RATES_OPT_PLEASESELECT = prefs.getString("RATES_OPT_PLEASESELECT", "Please Select");
        RECENTCALLS_HEADING = prefs.getString("RECENTCALLS_HEADING", "Recent Calls");
        // RECENTCALLS_LBL_ALL falls back to upper-case ALL while INVITE_LBL_ALL uses All. The
        // letter case belongs to the stored text; this class never changes case.
        RECENTCALLS_LBL_ALL = prefs.getString("RECENTCALLS_LBL_ALL", "ALL");
        // Three minute labels exist with different fallbacks: RECENTCALLS_LBL_MIN (mins),
        // CONTACTS_MIN (min) and RATES_LBL_MINUTES (minutes). Each is loaded and updated on its
        // own.
        RECENTCALLS_LBL_MIN = prefs.getString("RECENTCALLS_LBL_MIN", "mins");
        RECENTCALLS_LBL_MISSED = prefs.getString("RECENTCALLS_LBL_MISSED", "MISSED");
        // SMS_BTN_SEND, SMS_LBL_SEND and TOPUP_LBL_SEND all fall back to Send from three separate
        // keys.
        SMS_BTN_SEND = prefs.getString("SMS_BTN_SEND", "Send");
        SMS_EDIT = prefs.getString("SMS_EDIT", "Edit");
        // SMS_HEADING and TABS_MESSAGES share the fallback Messages, but the server fills them
        // from the distinct tags sms_heading and tabs_messages.
        SMS_HEADING = prefs.getString("SMS_HEADING", "Messages");
        SMS_LBL_DELETEALL = prefs.getString("SMS_LBL_DELETEALL", "Delete All");
        SMS_LBL_ENTERHERE = prefs.getString("SMS_LBL_ENTERHERE", "Enter here");
        SMS_LBL_ENTERNUMBER = prefs.getString("SMS_LBL_ENTERNUMBER", "Enter Number");
        SMS_LBL_SEND = prefs.getString("SMS_LBL_SEND", "Send");
        SMS_LBL_TO = prefs.getString("SMS_LBL_TO", "To");
        SMS_MSG_ENTERMSG = prefs.getString("SMS_MSG_ENTERMSG", "Please enter message");
        SMS_MSG_ENTERNUMBER = prefs.getString("SMS_MSG_ENTERNUMBER", "Please enter phone number");
        SMS_MSG_FAILEDTODELETE = prefs.getString("SMS_MSG_FAILEDTODELETE", "Failed to delete Message");
        SMS_MSG_FAILEDTOSEND = prefs.getString("SMS_MSG_FAILEDTOSEND", "SMS send failed");
        SMS_MSG_SELECTMSG = prefs.getString("SMS_MSG_SELECTMSG", "Please select message");
        // The START_ texts are loaded in key order, not in the order of their field declarations.
        // Order inside this method has no effect, because each line reads and assigns one key on
        // its own.
        START_ACCESS_NO = prefs.getString("START_ACCESS_NO", "Loading access number...");
        START_ACCESS_NO_SET = prefs.getString("START_ACCESS_NO_SET", "Setting access number...");
        START_APP_SETTING = prefs.getString("START_APP_SETTING", "Loading application settings...");
        START_CHECKING_INTERNET = prefs.getString("START_CHECKING_INTERNET", "Checking Internet connection...");
        START_INITIALIZING = prefs.getString("START_INITIALIZING", "Initializing Application...");
        START_LOGGING_IN = prefs.getString("START_LOGGING_IN", "Logging In...");
        START_USER_INFO = prefs.getString("START_USER_INFO", "Loading user information...");
        START_USER_SETTING = prefs.getString("START_USER_SETTING", "Loading user settings...");
        TABS_MESSAGES = prefs.getString("TABS_MESSAGES", "Messages");
        TOPUP_HEADING = prefs.getString("TOPUP_HEADING", "Mobile Recharge");
        TOPUP_LBL_AND = prefs.getString("TOPUP_LBL_AND", "and");
        TOPUP_LBL_BETWEEN = prefs.getString("TOPUP_LBL_BETWEEN", "Between");
        TOPUP_LBL_RECENTTRANS = prefs.getString("TOPUP_LBL_RECENTTRANS", "Recent Transactions");
        TOPUP_LBL_RECEPIENTAMOUNT = prefs.getString("TOPUP_LBL_RECEPIENTAMOUNT", "Recipient will receive");
        TOPUP_LBL_RECEPIENTNO = prefs.getString("TOPUP_LBL_RECEPIENTNO", "Recipient’s Mobile Number");
        TOPUP_LBL_SELECTAMOUNT = prefs.getString("TOPUP_LBL_SELECTAMOUNT", "Please Select Amount");
        TOPUP_LBL_SELECTOPERATOR = prefs.getString("TOPUP_LBL_SELECTOPERATOR", "Please Select Operator");
        TOPUP_LBL_SEND = prefs.getString("TOPUP_LBL_SEND", "Send");
        TOPUP_LBL_SENDERAMOUNT = prefs.getString("TOPUP_LBL_SENDERAMOUNT", "Amount to send");
        TOPUP_LBL_SENDTO = prefs.getString("TOPUP_LBL_SENDTO", "Send recharge to");
        TOPUP_MSG_AMOUNTREQUIRED = prefs.getString("TOPUP_MSG_AMOUNTREQUIRED", "Please select or enter an amount");
        TOPUP_MSG_ENTERVALIDAMOUNT = prefs.getString("TOPUP_MSG_ENTERVALIDAMOUNT", "Please enter valid amount");
        TOPUP_MSG_ENTERVALIDNUMBER = prefs.getString("TOPUP_MSG_ENTERVALIDNUMBER", "Please enter valid number");
        TOPUP_MSG_FAILEDTOLOADOPERATORS = prefs.getString("TOPUP_MSG_FAILEDTOLOADOPERATORS", "Failed to load mobile operators");
        TOPUP_MSG_FAILEDTOPROCESS = prefs.getString("TOPUP_MSG_FAILEDTOPROCESS", "Failed to process");
        TOPUP_STATUS_FAILED = prefs.getString("TOPUP_STATUS_FAILED", "Failed");
        // TOPUPCONFIRMATION_BTN_CANCEL comes from the tag topupConfirmation_btn_cancel and is
        // stored apart from the other two Cancel keys.
        TOPUPCONFIRMATION_BTN_CANCEL = prefs.getString("TOPUPCONFIRMATION_BTN_CANCEL", "Cancel");
        TOPUPCONFIRMATION_BTN_CONFIRMTRANS = prefs.getString("TOPUPCONFIRMATION_BTN_CONFIRMTRANS", "Confirm Transaction");
        TOPUPCONFIRMATION_LBL_AMOUNT = prefs.getString("TOPUPCONFIRMATION_LBL_AMOUNT", "Amount:");
        TOPUPCONFIRMATION_LBL_AMOUNTCHARGED = prefs.getString("TOPUPCONFIRMATION_LBL_AMOUNTCHARGED", "Amount Charged:");
        TOPUPCONFIRMATION_LBL_COUNTRY = prefs.getString("TOPUPCONFIRMATION_LBL_COUNTRY", "Country:");
        TOPUPCONFIRMATION_LBL_CURRENCY = prefs.getString("TOPUPCONFIRMATION_LBL_CURRENCY", "Currency:");
        TOPUPCONFIRMATION_LBL_CUSTSERVICE = prefs.getString("TOPUPCONFIRMATION_LBL_CUSTSERVICE", "Cust Service:");
        TOPUPCONFIRMATION_LBL_NAME = prefs.getString("TOPUPCONFIRMATION_LBL_NAME", "Name:");
        TOPUPCONFIRMATION_LBL_NUMBER = prefs.getString("TOPUPCONFIRMATION_LBL_NUMBER", "Number:");
        TOPUPCONFIRMATION_LBL_OPERATOR = prefs.getString("TOPUPCONFIRMATION_LBL_OPERATOR", "Operator:");
        TOPUPCONFIRMATION_LBL_SENTAMOUNT = prefs.getString("TOPUPCONFIRMATION_LBL_SENTAMOUNT", "Sent Amount:");
        TOPUPCONFIRMATION_LBL_TAX = prefs.getString("TOPUPCONFIRMATION_LBL_TAX", "Tax:");
        TOPUPCONFIRMATION_LBL_TOPUPCONFIRMATION = prefs.getString("TOPUPCONFIRMATION_LBL_TOPUPCONFIRMATION", "Topup confirmation");
        TOPUPCONFIRMATION_LBL_TRANSID = prefs.getString("TOPUPCONFIRMATION_LBL_TRANSID", "Trans ID:");
        VOIP_COULDNT_INITIALIZE = prefs.getString("VOIP_COULDNT_INITIALIZE", "Could not initialize VOIP, please check your internet connection.");
        VOIPCALL_BTN_ANSWER = prefs.getString("VOIPCALL_BTN_ANSWER", "Answer");
        VOIPCALL_BTN_CALL_END = prefs.getString("VOIPCALL_BTN_CALL_END", "End Call");
        VOIPCALL_BTN_DECLINE = prefs.getString("VOIPCALL_BTN_DECLINE", "Decline");
        VOIPCALL_BTN_HIDE = prefs.getString("VOIPCALL_BTN_HIDE", "Hide");
        VOIPCALL_BTN_HOLD = prefs.getString("VOIPCALL_BTN_HOLD", "Hold");
        VOIPCALL_BTN_KEYPAD = prefs.getString("VOIPCALL_BTN_KEYPAD", "Keypad");
        VOIPCALL_BTN_MUTE = prefs.getString("VOIPCALL_BTN_MUTE", "Mute");
        VOIPCALL_BTN_RESUME = prefs.getString("VOIPCALL_BTN_RESUME", "Resume");
        VOIPCALL_BTN_SPEAK = prefs.getString("VOIPCALL_BTN_SPEAK", "Speak");
        VOIPCALL_BTN_SPEAKER = prefs.getString("VOIPCALL_BTN_SPEAKER", "Speaker");
        // This is the last assignment. Nothing in this method loads GEN_NO, GEN_YES, GEN_SETTINGS,
        // GEN_PERMISSION_REQUIRED or any PERMISSION_ field. A new text needs a field, a line here
        // and a put in updateFromServer using the same key string, or it will neither persist nor
        // reload.
        VOIPCALL_INITIALIZING_VOIP = prefs.getString("VOIPCALL_INITIALIZING_VOIP", "Initializing VoIP...");
    }

    /**
     * Starts the download on a new plain Thread so the caller returns at once. Nothing is awaited,
     * joined or reported back. Two quick calls start two independent threads, and each of them
     * commits and reloads the same keys on its own.
     */
    public static void updateInBackground() {
        // The connectivity check happens once, before any thread exists. When it fails, the method
        // returns without a download or a reload, and the fields keep what they hold. The request
        // inside can still fail later; the catch in updateFromServer then handles it.
        if (Network.isConnected()) {
            // Only update from server if Internet is connected
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // updateFromServer ends with LoadFromPreferences, so the public fields are
                    // reassigned on this worker thread rather than on the thread that called
                    // updateInBackground.
                    updateFromServer();
                }
            }).start();
        }
    }

    /**
     * Synchronous: it blocks its calling thread for the request, the parse and the commit. Any
     * exception from the request, the parse, a missing tag or the write is caught and logged. The
     * finally block then reloads the fields, so on return they hold either the new texts or
     * whatever the file held before. It reads App.context for both the write and the reload, so
     * that context must already be set.
     */
    public static void updateFromServer(){
        Logging.logDebug("Lang.updateFromServer", "Updating Language Resources from Server...");

        try{
            //Fetching language resources from API
            String responseString= MobileAPI.getAppResources();
            // Logs the whole response text at debug level before parsing, so the log shows the
            // exact reply that produced any later parse or lookup error.
            Logging.logDebug("AppSettings.updateFromServer", "Response Received: "+responseString);

            // The response string is parsed into a DOM Document for the tag lookups below. An
            // exception thrown from this call goes straight to the catch, so nothing is written.
            Document xDoc= Utils.getXmlDocument(responseString);

            // With a null document no key is touched and only the reload in finally runs, so the
            // fields keep the texts already stored.
            if (xDoc!=null) {

                //Updating the Prefs with latest values
                SharedPreferences prefs = App.context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
                // All puts go into this one Editor and reach the file only at commit. If any
                // lookup below throws, commit is never reached and the pending values are dropped
                // with the editor. A download missing even one tag therefore leaves the whole
                // stored set unchanged.
                SharedPreferences.Editor editor = prefs.edit();

                // Every line below follows one pattern. getElementsByTagName searches the whole
                // document in document order, item(0) takes the first match, and getTextContent
                // returns the text of that element and all its descendants. Example: a reply
                // containing an aboutUs_lbl_custService element with the text Support stores
                // Support under ABOUTUS_LBL_CUSTSERVICE, and the reload then puts it in the field
                // of that name. Later copies of a tag are ignored. An absent tag makes item(0)
                // return null, and the getTextContent call then throws.
                editor.putString("ABOUTUS_LBL_CUSTSERVICE", xDoc.getElementsByTagName("aboutUs_lbl_custService").item(0).getTextContent());
                editor.putString("ABOUTUS_LBL_VERSION", xDoc.getElementsByTagName("aboutUs_lbl_version").item(0).getTextContent());
                // Each tag name here differs from its key only in letter case, for example
                // contact_picker_select_numer and CONTACT_PICKER_SELECT_NUMER.
                // getElementsByTagName compares XML names case-sensitively, so a tag must match
                // the server's element name exactly.
                editor.putString("CONTACT_PICKER_SELECT_NUMER", xDoc.getElementsByTagName("contact_picker_select_numer").item(0).getTextContent());
                editor.putString("CONTACTS_CANCEL", xDoc.getElementsByTagName("contacts_cancel").item(0).getTextContent());
                editor.putString("CONTACTS_FREECALL", xDoc.getElementsByTagName("contacts_freeCall").item(0).getTextContent());
                editor.putString("CONTACTS_HEADING", xDoc.getElementsByTagName("contacts_heading").item(0).getTextContent());
                editor.putString("CONTACTS_HOME", xDoc.getElementsByTagName("contacts_home").item(0).getTextContent());
                editor.putString("CONTACTS_MIN", xDoc.getElementsByTagName("contacts_min").item(0).getTextContent());
                editor.putString("CONTACTS_MOBILE", xDoc.getElementsByTagName("contacts_mobile").item(0).getTextContent());
                editor.putString("CONTACTS_TITLE", xDoc.getElementsByTagName("contacts_title").item(0).getTextContent());
                editor.putString("CONTACTS_WORK", xDoc.getElementsByTagName("contacts_work").item(0).getTextContent());
                editor.putString("DIALER_MSG_ENTERVALIDPHONENO", xDoc.getElementsByTagName("dialer_msg_enterValidPhoneno").item(0).getTextContent());
                editor.putString("DIALER_MSG_FAILEDSIP", xDoc.getElementsByTagName("dialer_msg_failedSip").item(0).getTextContent());
                editor.putString("DIALER_MSG_INVALIDNO", xDoc.getElementsByTagName("dialer_msg_invalidNo").item(0).getTextContent());
                editor.putString("DIALER_MSG_PLEASEDIAL", xDoc.getElementsByTagName("dialer_msg_pleaseDial").item(0).getTextContent());
                editor.putString("DIALER_TITLE", xDoc.getElementsByTagName("dialer_title").item(0).getTextContent());
                // The digits in funds_address1 and funds_address2 are part of the element names.
                // These two tags fill the keys FUNDS_ADDRESS1 and FUNDS_ADDRESS2.
                editor.putString("FUNDS_ADDRESS1", xDoc.getElementsByTagName("funds_address1").item(0).getTextContent());
                editor.putString("FUNDS_ADDRESS2", xDoc.getElementsByTagName("funds_address2").item(0).getTextContent());
                editor.putString("FUNDS_BILLING_INFO", xDoc.getElementsByTagName("funds_billing_info").item(0).getTextContent());
                editor.putString("FUNDS_BILLINGADDRESS", xDoc.getElementsByTagName("funds_billingAddress").item(0).getTextContent());
                editor.putString("FUNDS_BTN_CHARGE", xDoc.getElementsByTagName("funds_btn_Charge").item(0).getTextContent());
                editor.putString("FUNDS_CARDINFO", xDoc.getElementsByTagName("funds_cardInfo").item(0).getTextContent());
                editor.putString("FUNDS_CARDNAME", xDoc.getElementsByTagName("funds_cardName").item(0).getTextContent());
                editor.putString("FUNDS_CARDNO", xDoc.getElementsByTagName("funds_cardNo").item(0).getTextContent());
                editor.putString("FUNDS_CHARGECREDITCARD", xDoc.getElementsByTagName("funds_chargeCreditCard").item(0).getTextContent());
                editor.putString("FUNDS_CITY", xDoc.getElementsByTagName("funds_city").item(0).getTextContent());
                editor.putString("FUNDS_CREDIT_CARD", xDoc.getElementsByTagName("funds_credit_card").item(0).getTextContent());
                editor.putString("FUNDS_CVV", xDoc.getElementsByTagName("funds_cvv").item(0).getTextContent());
                editor.putString("FUNDS_EMAIL", xDoc.getElementsByTagName("funds_email").item(0).getTextContent());
                editor.putString("FUNDS_EXPMONTH", xDoc.getElementsByTagName("funds_expMonth").item(0).getTextContent());
                editor.putString("FUNDS_EXPYEAR", xDoc.getElementsByTagName("funds_expYear").item(0).getTextContent());
                editor.putString("FUNDS_HEADING", xDoc.getElementsByTagName("funds_heading").item(0).getTextContent());
                editor.putString("FUNDS_MSG_CARDNAME_INV", xDoc.getElementsByTagName("funds_msg_cardName_inv").item(0).getTextContent());
                editor.putString("FUNDS_MSG_EMAIL", xDoc.getElementsByTagName("funds_msg_email").item(0).getTextContent());
                editor.putString("FUNDS_MSG_EXP_DATE", xDoc.getElementsByTagName("funds_msg_exp_date").item(0).getTextContent());
                editor.putString("FUNDS_MSG_FILLADDRESS", xDoc.getElementsByTagName("funds_msg_fillAddress").item(0).getTextContent());
                editor.putString("FUNDS_MSG_FILLCITY", xDoc.getElementsByTagName("funds_msg_fillCity").item(0).getTextContent());
                editor.putString("FUNDS_MSG_FILLCVV", xDoc.getElementsByTagName("funds_msg_fillCvv").item(0).getTextContent());
                editor.putString("FUNDS_MSG_FILLSTATE", xDoc.getElementsByTagName("funds_msg_fillState").item(0).getTextContent());
                editor.putString("FUNDS_MSG_INVALIDCARDNO", xDoc.getElementsByTagName("funds_msg_invalidCardNo").item(0).getTextContent());
                editor.putString("FUNDS_MSG_POSTALCODE", xDoc.getElementsByTagName("funds_msg_postalcode").item(0).getTextContent());
                editor.putString("FUNDS_MSG_SELECTAMOUNT", xDoc.getElementsByTagName("funds_msg_selectAmount").item(0).getTextContent());
                editor.putString("FUNDS_MSG_SELECTCARDNAME", xDoc.getElementsByTagName("funds_msg_selectCardName").item(0).getTextContent());
                editor.putString("FUNDS_MSG_SELECTEXPMONTH", xDoc.getElementsByTagName("funds_msg_selectExpMonth").item(0).getTextContent());
                editor.putString("FUNDS_MSG_SELECTEXPYEAR", xDoc.getElementsByTagName("funds_msg_selectExpYear").item(0).getTextContent());
                editor.putString("FUNDS_NEXT", xDoc.getElementsByTagName("funds_next").item(0).getTextContent());
                editor.putString("FUNDS_POSTALCODE", xDoc.getElementsByTagName("funds_postalCode").item(0).getTextContent());
                editor.putString("FUNDS_PROVINCE", xDoc.getElementsByTagName("funds_province").item(0).getTextContent());
                editor.putString("FUNDS_SAVE_BILLING", xDoc.getElementsByTagName("funds_save_billing").item(0).getTextContent());
                editor.putString("FUNDS_SELECTAMOUNT", xDoc.getElementsByTagName("funds_selectAmount").item(0).getTextContent());
                editor.putString("FUNDS_STATE", xDoc.getElementsByTagName("funds_state").item(0).getTextContent());
                editor.putString("GEN_CALL_CALLBACK", xDoc.getElementsByTagName("gen_call_callback").item(0).getTextContent());
                // The tag gen_call_Local has an upper-case L. Because the lookup is
                // case-sensitive, a server element named gen_call_local would not match, and the
                // whole batch would be dropped.
                editor.putString("GEN_CALL_LOCAL", xDoc.getElementsByTagName("gen_call_Local").item(0).getTextContent());
                editor.putString("GEN_CALL_VOIP", xDoc.getElementsByTagName("gen_call_voip").item(0).getTextContent());
                editor.putString("GEN_CANCEL", xDoc.getElementsByTagName("gen_cancel").item(0).getTextContent());
                editor.putString("GEN_CHECK_INPUT_RETRY", xDoc.getElementsByTagName("gen_check_input_retry").item(0).getTextContent());
                editor.putString("GEN_CLOSE", xDoc.getElementsByTagName("gen_close").item(0).getTextContent());
                editor.putString("GEN_CONTINUE", xDoc.getElementsByTagName("gen_continue").item(0).getTextContent());
                editor.putString("GEN_DISMISS", xDoc.getElementsByTagName("gen_dismiss").item(0).getTextContent());
                editor.putString("GEN_DONE", xDoc.getElementsByTagName("gen_done").item(0).getTextContent());
                editor.putString("GEN_FAILEDENABLESIP", xDoc.getElementsByTagName("gen_failedEnableSip").item(0).getTextContent());
                editor.putString("GEN_FAILEDTOSAVEANNOUNCEMENTS", xDoc.getElementsByTagName("gen_failedToSaveAnnouncements").item(0).getTextContent());
                // Both halves are stored separately from gen_internetRequired. A download may
                // change one without the others, and nothing here keeps the three texts
                // consistent.
                editor.putString("GEN_INTERNETMSGPART1", xDoc.getElementsByTagName("gen_internetMsgPart1").item(0).getTextContent());
                editor.putString("GEN_INTERNETMSGPART2", xDoc.getElementsByTagName("gen_internetMsgPart2").item(0).getTextContent());
                editor.putString("GEN_INTERNETREQUIRED", xDoc.getElementsByTagName("gen_internetRequired").item(0).getTextContent());
                editor.putString("GEN_INVALID_SERVER_RESPONSE", xDoc.getElementsByTagName("gen_invalid_server_response").item(0).getTextContent());
                editor.putString("GEN_LOADING", xDoc.getElementsByTagName("gen_loading").item(0).getTextContent());
                editor.putString("GEN_MESSAGE", xDoc.getElementsByTagName("gen_message").item(0).getTextContent());
                editor.putString("GEN_MICACCESS", xDoc.getElementsByTagName("gen_micAccess").item(0).getTextContent());
                editor.putString("GEN_MICACCESSDENIED", xDoc.getElementsByTagName("gen_micAccessDenied").item(0).getTextContent());
                editor.putString("GEN_NETWORKNOTAVAILABLE", xDoc.getElementsByTagName("gen_networkNotAvailable").item(0).getTextContent());
                editor.putString("GEN_NEW_VERSION_AVAILABLE", xDoc.getElementsByTagName("gen_new_version_available").item(0).getTextContent());
                editor.putString("GEN_NOSERVER_CHECKINTERNET", xDoc.getElementsByTagName("gen_noServer_CheckInternet").item(0).getTextContent());
                editor.putString("GEN_NOTCONNECTTOSERVER", xDoc.getElementsByTagName("gen_notConnectToServer").item(0).getTextContent());
                editor.putString("GEN_OK", xDoc.getElementsByTagName("gen_ok").item(0).getTextContent());
                editor.putString("GEN_OKTHANKS", xDoc.getElementsByTagName("gen_okThanks").item(0).getTextContent());
                editor.putString("GEN_PLEASE_WAIT", xDoc.getElementsByTagName("gen_please_wait").item(0).getTextContent());
                editor.putString("GEN_PRIVACY_POLICY", xDoc.getElementsByTagName("gen_privacy_policy").item(0).getTextContent());
                editor.putString("GEN_PROBLEM_PROCESSING", xDoc.getElementsByTagName("gen_problem_processing").item(0).getTextContent());
                editor.putString("GEN_PULLUPTOREFRESH", xDoc.getElementsByTagName("gen_pullUpToRefresh").item(0).getTextContent());
                editor.putString("GEN_RELEASETOREFRESH", xDoc.getElementsByTagName("gen_releaseToRefresh").item(0).getTextContent());
                // gen_Warning starts its second word with a capital W, unlike most gen_ tags. Its
                // key is GEN_WARNING.
                editor.putString("GEN_WARNING", xDoc.getElementsByTagName("gen_Warning").item(0).getTextContent());
                editor.putString("INVITE_BTN_INVITE", xDoc.getElementsByTagName("invite_btn_invite").item(0).getTextContent());
                editor.putString("INVITE_HEADING", xDoc.getElementsByTagName("invite_heading").item(0).getTextContent());
                editor.putString("INVITE_LBL_ALL", xDoc.getElementsByTagName("invite_lbl_all").item(0).getTextContent());
                editor.putString("INVITE_LBL_SELECTCONTACTS", xDoc.getElementsByTagName("invite_lbl_selectContacts").item(0).getTextContent());
                editor.putString("INVITE_TITLE", xDoc.getElementsByTagName("invite_title").item(0).getTextContent());
                editor.putString("INVITE_YOUR_NAME", xDoc.getElementsByTagName("invite_your_name").item(0).getTextContent());
                editor.putString("LOGIN_BTN_ACTIVATE", xDoc.getElementsByTagName("login_btn_activate").item(0).getTextContent());
                editor.putString("LOGIN_BTN_LOGIN", xDoc.getElementsByTagName("login_btn_login").item(0).getTextContent());
                editor.putString("LOGIN_LBL_CALLME", xDoc.getElementsByTagName("login_lbl_callMe").item(0).getTextContent());
                editor.putString("LOGIN_LBL_ENTER_CODE_SENT", xDoc.getElementsByTagName("login_lbl_enter_code_sent").item(0).getTextContent());
                editor.putString("LOGIN_LBL_ENTERMOBILE", xDoc.getElementsByTagName("login_lbl_enterMobile").item(0).getTextContent());
                editor.putString("LOGIN_LBL_ENTERPASSCODE", xDoc.getElementsByTagName("login_lbl_enterPasscode").item(0).getTextContent());
                editor.putString("LOGIN_LBL_LOGIN", xDoc.getElementsByTagName("login_lbl_login").item(0).getTextContent());
                editor.putString("LOGIN_LBL_NEWCLIENT", xDoc.getElementsByTagName("login_lbl_newClient").item(0).getTextContent());
                editor.putString("LOGIN_LBL_NOPASSCODE", xDoc.getElementsByTagName("login_lbl_noPasscode").item(0).getTextContent());
                editor.putString("LOGIN_LBL_PASSCODESENT", xDoc.getElementsByTagName("login_lbl_passcodeSent").item(0).getTextContent());
                editor.putString("LOGIN_LBL_VERSION", xDoc.getElementsByTagName("login_lbl_version").item(0).getTextContent());
                editor.putString("LOGIN_MSG_CALLSETUPREQFAILED", xDoc.getElementsByTagName("login_msg_callSetupReqFailed").item(0).getTextContent());
                editor.putString("LOGIN_MSG_ENTERPASSCODE", xDoc.getElementsByTagName("login_msg_enterPasscode").item(0).getTextContent());
                editor.putString("LOGIN_MSG_ENTERPHONE", xDoc.getElementsByTagName("login_msg_enterPhone").item(0).getTextContent());
                editor.putString("LOGIN_MSG_ENTERPROMOCODE", xDoc.getElementsByTagName("login_msg_enterPromocode").item(0).getTextContent());
                editor.putString("LOGIN_MSG_LOGINFAILED", xDoc.getElementsByTagName("login_msg_loginFailed").item(0).getTextContent());
                editor.putString("LOGIN_MSG_NOPINRECEIVE", xDoc.getElementsByTagName("login_msg_noPinReceive").item(0).getTextContent());
                // login_msg_Passcode_Received mixes capitals into the tag name. The stored key is
                // still the upper-case LOGIN_MSG_PASSCODE_RECEIVED.
                editor.putString("LOGIN_MSG_PASSCODE_RECEIVED", xDoc.getElementsByTagName("login_msg_Passcode_Received").item(0).getTextContent());
                // The tag login_phoneno_invlid and the key LOGIN_PHONENO_INVLID both keep the
                // spelling INVLID, and the load in LoadFromPreferences reads the same key.
                editor.putString("LOGIN_PHONENO_INVLID", xDoc.getElementsByTagName("login_phoneno_invlid").item(0).getTextContent());
                editor.putString("MENU_ABOUTUS", xDoc.getElementsByTagName("menu_aboutUs").item(0).getTextContent());
                editor.putString("MENU_ADDFUNDS", xDoc.getElementsByTagName("menu_addFunds").item(0).getTextContent());
                editor.putString("MENU_BALANCE", xDoc.getElementsByTagName("menu_balance").item(0).getTextContent());
                editor.putString("MENU_CALLOPTIONS", xDoc.getElementsByTagName("menu_callOptions").item(0).getTextContent());
                editor.putString("MENU_CALLRATES", xDoc.getElementsByTagName("menu_callRates").item(0).getTextContent());
                editor.putString("MENU_INVITEFRIENDS", xDoc.getElementsByTagName("menu_inviteFriends").item(0).getTextContent());
                editor.putString("MENU_LOGOUT", xDoc.getElementsByTagName("menu_logout").item(0).getTextContent());
                editor.putString("MENU_PHONE", xDoc.getElementsByTagName("menu_phone").item(0).getTextContent());
                // newSms_heading has a capital S inside the tag, unlike the sms_ tags below. Each
                // tag name is matched exactly as written.
                editor.putString("NEWSMS_HEADING", xDoc.getElementsByTagName("newSms_heading").item(0).getTextContent());
                editor.putString("OPTIONS_LBL_ANNOUNCEBALANCE", xDoc.getElementsByTagName("options_lbl_announceBalance").item(0).getTextContent());
                editor.putString("OPTIONS_LBL_ANNOUNCEMENT", xDoc.getElementsByTagName("options_lbl_announcement").item(0).getTextContent());
                editor.putString("OPTIONS_LBL_ANNOUNCEMINUTES", xDoc.getElementsByTagName("options_lbl_announceMinutes").item(0).getTextContent());
                editor.putString("OPTIONS_LBL_CALLTYPE", xDoc.getElementsByTagName("options_lbl_callType").item(0).getTextContent());
                editor.putString("OPTIONS_LBL_USEWIFI", xDoc.getElementsByTagName("options_lbl_useWifi").item(0).getTextContent());
                editor.putString("OPTIONS_MSG_NOT_SAVED", xDoc.getElementsByTagName("options_msg_not_saved").item(0).getTextContent());
                editor.putString("RATES_HEADING", xDoc.getElementsByTagName("rates_heading").item(0).getTextContent());
                // rates_lbl_Area is capitalised on its last word, while the neighbouring
                // rates_lbl_ tags start their last word in lower case.
                editor.putString("RATES_LBL_AREA", xDoc.getElementsByTagName("rates_lbl_Area").item(0).getTextContent());
                editor.putString("RATES_LBL_BYAREA", xDoc.getElementsByTagName("rates_lbl_byArea").item(0).getTextContent());
                editor.putString("RATES_LBL_BYNUMBER", xDoc.getElementsByTagName("rates_lbl_byNumber").item(0).getTextContent());
                editor.putString("RATES_LBL_COUNTRY", xDoc.getElementsByTagName("rates_lbl_country").item(0).getTextContent());
                editor.putString("RATES_LBL_INTLNO", xDoc.getElementsByTagName("rates_lbl_intlNo").item(0).getTextContent());
                editor.putString("RATES_LBL_MINUTES", xDoc.getElementsByTagName("rates_lbl_minutes").item(0).getTextContent());
                editor.putString("RATES_LBL_YOURRATE", xDoc.getElementsByTagName("rates_lbl_yourRate").item(0).getTextContent());
                editor.putString("RATES_OPT_PLEASESELECT", xDoc.getElementsByTagName("rates_opt_pleaseSelect").item(0).getTextContent());
                // The recentCalls_ tags use camel case in the prefix, while their keys start with
                // RECENTCALLS_. As elsewhere, only the letter case differs.
                editor.putString("RECENTCALLS_HEADING", xDoc.getElementsByTagName("recentCalls_heading").item(0).getTextContent());
                editor.putString("RECENTCALLS_LBL_ALL", xDoc.getElementsByTagName("recentCalls_lbl_all").item(0).getTextContent());
                editor.putString("RECENTCALLS_LBL_MIN", xDoc.getElementsByTagName("recentCalls_lbl_min").item(0).getTextContent());
                editor.putString("RECENTCALLS_LBL_MISSED", xDoc.getElementsByTagName("recentCalls_lbl_missed").item(0).getTextContent());
                editor.putString("SMS_BTN_SEND", xDoc.getElementsByTagName("sms_btn_send").item(0).getTextContent());
                editor.putString("SMS_EDIT", xDoc.getElementsByTagName("sms_edit").item(0).getTextContent());
                editor.putString("SMS_HEADING", xDoc.getElementsByTagName("sms_heading").item(0).getTextContent());
                editor.putString("SMS_LBL_DELETEALL", xDoc.getElementsByTagName("sms_lbl_deleteAll").item(0).getTextContent());
                editor.putString("SMS_LBL_ENTERHERE", xDoc.getElementsByTagName("sms_lbl_enterHere").item(0).getTextContent());
                editor.putString("SMS_LBL_ENTERNUMBER", xDoc.getElementsByTagName("sms_lbl_enterNumber").item(0).getTextContent());
                editor.putString("SMS_LBL_SEND", xDoc.getElementsByTagName("sms_lbl_send").item(0).getTextContent());
                editor.putString("SMS_LBL_TO", xDoc.getElementsByTagName("sms_lbl_to").item(0).getTextContent());
                editor.putString("SMS_MSG_ENTERMSG", xDoc.getElementsByTagName("sms_msg_enterMsg").item(0).getTextContent());
                editor.putString("SMS_MSG_ENTERNUMBER", xDoc.getElementsByTagName("sms_msg_enterNumber").item(0).getTextContent());
                editor.putString("SMS_MSG_FAILEDTODELETE", xDoc.getElementsByTagName("sms_msg_failedToDelete").item(0).getTextContent());
                editor.putString("SMS_MSG_FAILEDTOSEND", xDoc.getElementsByTagName("sms_msg_failedToSend").item(0).getTextContent());
                editor.putString("SMS_MSG_SELECTMSG", xDoc.getElementsByTagName("sms_msg_selectMsg").item(0).getTextContent());
                editor.putString("START_ACCESS_NO", xDoc.getElementsByTagName("start_access_no").item(0).getTextContent());
                editor.putString("START_ACCESS_NO_SET", xDoc.getElementsByTagName("start_access_no_set").item(0).getTextContent());
                editor.putString("START_APP_SETTING", xDoc.getElementsByTagName("start_app_setting").item(0).getTextContent());
                editor.putString("START_CHECKING_INTERNET", xDoc.getElementsByTagName("start_checking_internet").item(0).getTextContent());
                editor.putString("START_INITIALIZING", xDoc.getElementsByTagName("start_initializing").item(0).getTextContent());
                editor.putString("START_LOGGING_IN", xDoc.getElementsByTagName("start_logging_in").item(0).getTextContent());
                editor.putString("START_USER_INFO", xDoc.getElementsByTagName("start_user_info").item(0).getTextContent());
                editor.putString("START_USER_SETTING", xDoc.getElementsByTagName("start_user_setting").item(0).getTextContent());
                editor.putString("TABS_MESSAGES", xDoc.getElementsByTagName("tabs_messages").item(0).getTextContent());
                editor.putString("TOPUP_HEADING", xDoc.getElementsByTagName("topup_heading").item(0).getTextContent());
                editor.putString("TOPUP_LBL_AND", xDoc.getElementsByTagName("topup_lbl_and").item(0).getTextContent());
                editor.putString("TOPUP_LBL_BETWEEN", xDoc.getElementsByTagName("topup_lbl_between").item(0).getTextContent());
                editor.putString("TOPUP_LBL_RECENTTRANS", xDoc.getElementsByTagName("topup_lbl_recentTrans").item(0).getTextContent());
                editor.putString("TOPUP_LBL_RECEPIENTAMOUNT", xDoc.getElementsByTagName("topup_lbl_recepientAmount").item(0).getTextContent());
                editor.putString("TOPUP_LBL_RECEPIENTNO", xDoc.getElementsByTagName("topup_lbl_recepientNo").item(0).getTextContent());
                editor.putString("TOPUP_LBL_SELECTAMOUNT", xDoc.getElementsByTagName("topup_lbl_selectAmount").item(0).getTextContent());
                editor.putString("TOPUP_LBL_SELECTOPERATOR", xDoc.getElementsByTagName("topup_lbl_selectOperator").item(0).getTextContent());
                editor.putString("TOPUP_LBL_SEND", xDoc.getElementsByTagName("topup_lbl_send").item(0).getTextContent());
                editor.putString("TOPUP_LBL_SENDERAMOUNT", xDoc.getElementsByTagName("topup_lbl_senderAmount").item(0).getTextContent());
                editor.putString("TOPUP_LBL_SENDTO", xDoc.getElementsByTagName("topup_lbl_sendTo").item(0).getTextContent());
                editor.putString("TOPUP_MSG_AMOUNTREQUIRED", xDoc.getElementsByTagName("topup_msg_amountRequired").item(0).getTextContent());
                editor.putString("TOPUP_MSG_ENTERVALIDAMOUNT", xDoc.getElementsByTagName("topup_msg_enterValidAmount").item(0).getTextContent());
                editor.putString("TOPUP_MSG_ENTERVALIDNUMBER", xDoc.getElementsByTagName("topup_msg_enterValidNumber").item(0).getTextContent());
                editor.putString("TOPUP_MSG_FAILEDTOLOADOPERATORS", xDoc.getElementsByTagName("topup_msg_failedToLoadOperators").item(0).getTextContent());
                editor.putString("TOPUP_MSG_FAILEDTOPROCESS", xDoc.getElementsByTagName("topup_msg_failedToProcess").item(0).getTextContent());
                editor.putString("TOPUP_STATUS_FAILED", xDoc.getElementsByTagName("topup_status_failed").item(0).getTextContent());
                // The topupConfirmation_ tags fill the TOPUPCONFIRMATION_ keys, again differing
                // only in case.
                editor.putString("TOPUPCONFIRMATION_BTN_CANCEL", xDoc.getElementsByTagName("topupConfirmation_btn_cancel").item(0).getTextContent());
                editor.putString("TOPUPCONFIRMATION_BTN_CONFIRMTRANS", xDoc.getElementsByTagName("topupConfirmation_btn_confirmTrans").item(0).getTextContent());
                editor.putString("TOPUPCONFIRMATION_LBL_AMOUNT", xDoc.getElementsByTagName("topupConfirmation_lbl_amount").item(0).getTextContent());
                editor.putString("TOPUPCONFIRMATION_LBL_AMOUNTCHARGED", xDoc.getElementsByTagName("topupConfirmation_lbl_amountCharged").item(0).getTextContent());
                editor.putString("TOPUPCONFIRMATION_LBL_COUNTRY", xDoc.getElementsByTagName("topupConfirmation_lbl_country").item(0).getTextContent());
                editor.putString("TOPUPCONFIRMATION_LBL_CURRENCY", xDoc.getElementsByTagName("topupConfirmation_lbl_currency").item(0).getTextContent());
                editor.putString("TOPUPCONFIRMATION_LBL_CUSTSERVICE", xDoc.getElementsByTagName("topupConfirmation_lbl_custService").item(0).getTextContent());
                editor.putString("TOPUPCONFIRMATION_LBL_NAME", xDoc.getElementsByTagName("topupConfirmation_lbl_name").item(0).getTextContent());
                editor.putString("TOPUPCONFIRMATION_LBL_NUMBER", xDoc.getElementsByTagName("topupConfirmation_lbl_number").item(0).getTextContent());
                editor.putString("TOPUPCONFIRMATION_LBL_OPERATOR", xDoc.getElementsByTagName("topupConfirmation_lbl_operator").item(0).getTextContent());
                editor.putString("TOPUPCONFIRMATION_LBL_SENTAMOUNT", xDoc.getElementsByTagName("topupConfirmation_lbl_sentAmount").item(0).getTextContent());
                editor.putString("TOPUPCONFIRMATION_LBL_TAX", xDoc.getElementsByTagName("topupConfirmation_lbl_tax").item(0).getTextContent());
                editor.putString("TOPUPCONFIRMATION_LBL_TOPUPCONFIRMATION", xDoc.getElementsByTagName("topupConfirmation_lbl_topupConfirmation").item(0).getTextContent());
                editor.putString("TOPUPCONFIRMATION_LBL_TRANSID", xDoc.getElementsByTagName("topupConfirmation_lbl_transId").item(0).getTextContent());
                editor.putString("VOIP_COULDNT_INITIALIZE", xDoc.getElementsByTagName("voip_couldnt_initialize").item(0).getTextContent());
                editor.putString("VOIPCALL_BTN_ANSWER", xDoc.getElementsByTagName("voipcall_btn_answer").item(0).getTextContent());
                editor.putString("VOIPCALL_BTN_CALL_END", xDoc.getElementsByTagName("voipcall_btn_call_end").item(0).getTextContent());
                editor.putString("VOIPCALL_BTN_DECLINE", xDoc.getElementsByTagName("voipcall_btn_decline").item(0).getTextContent());
                editor.putString("VOIPCALL_BTN_HIDE", xDoc.getElementsByTagName("voipcall_btn_hide").item(0).getTextContent());
                editor.putString("VOIPCALL_BTN_HOLD", xDoc.getElementsByTagName("voipcall_btn_hold").item(0).getTextContent());
                editor.putString("VOIPCALL_BTN_KEYPAD", xDoc.getElementsByTagName("voipcall_btn_keypad").item(0).getTextContent());
                editor.putString("VOIPCALL_BTN_MUTE", xDoc.getElementsByTagName("voipcall_btn_mute").item(0).getTextContent());
                editor.putString("VOIPCALL_BTN_RESUME", xDoc.getElementsByTagName("voipcall_btn_resume").item(0).getTextContent());
                editor.putString("VOIPCALL_BTN_SPEAK", xDoc.getElementsByTagName("voipcall_btn_speak").item(0).getTextContent());
                editor.putString("VOIPCALL_BTN_SPEAKER", xDoc.getElementsByTagName("voipcall_btn_speaker").item(0).getTextContent());
                editor.putString("VOIPCALL_INITIALIZING_VOIP", xDoc.getElementsByTagName("voipcall_Initializing_voip").item(0).getTextContent());

                // commit writes the whole batch synchronously on this thread. Its boolean result
                // is discarded, so a failed write shows only as the old texts coming back in the
                // reload that follows.
                editor.commit();

            }

        }
        catch (Exception ex){
            // Errors stop here and are not rethrown, so callers, including the thread in
            // updateInBackground, never see them. The logged tag and exception are the only trace.
            Logging.logError("Lang.updateFromServer", ex);
        }
        finally {
            // Runs after a success, after a null document and after a caught exception alike, so
            // once the call ends the fields match the file's contents. The file name comes from
            // prefFileName, so it is the package-specific file only if Init ran first.
            LoadFromPreferences(App.context);
        }
    }

    /**********************************************************************
     * Language Resource Strings
     **********************************************************************/
    public static String GEN_MICACCESSDENIED = "Microphone Access Denied";
    /**
     * The declared texts serve until Init loads stored ones. LoadFromPreferences also passes the
     * same texts to getString as fallbacks, so wording changed here should be changed there too;
     * otherwise a screen shows one text before Init and another after it when no download exists.
     */
    public static String GEN_MICACCESS = "This app requires access to your device's Microphone.\n\nPlease enable Microphone access for this app in Settings / Privacy / Microphone";

    /**
     * Filled from the key VOIP_COULDNT_INITIALIZE, which updateFromServer takes from the tag
     * voip_couldnt_initialize.
     */
    public static String VOIP_COULDNT_INITIALIZE = "Could not initialize VOIP, please check your internet connection.";

    /**
     * The declared text must pass through a formatter to show a value; printed directly, the %s
     * appears literally.
     */
    public static String GEN_NEW_VERSION_AVAILABLE = "A newer version of %s now available. Install?";

    /**
     * Loaded from the keys of the same names, which updateFromServer fills from the tags
     * dialer_msg_enterValidPhoneno, dialer_msg_invalidNo, dialer_msg_pleaseDial and
     * dialer_msg_failedSip.
     */
    public static String DIALER_MSG_ENTERVALIDPHONENO = "Please enter a valid phone number starting with countrycode";
    public static String DIALER_MSG_INVALIDNO = "Invalid phone number";
    public static String DIALER_MSG_PLEASEDIAL = "Please dial a number.";
    public static String DIALER_MSG_FAILEDSIP = "Failed to register sip account";

    /**
     * The LOGIN_LBL_ fields come from the tags login_lbl_login, login_lbl_newClient,
     * login_lbl_enterMobile, login_lbl_enterPasscode, login_lbl_callMe, login_lbl_noPasscode,
     * login_lbl_enter_code_sent, login_lbl_passcodeSent and login_lbl_version.
     */
    public static String LOGIN_LBL_LOGIN = "Login";
    public static String LOGIN_LBL_NEWCLIENT = "New Client. Welcome !";
    public static String LOGIN_LBL_ENTERMOBILE = "Enter your mobile number";
    public static String LOGIN_LBL_ENTERPASSCODE = "Enter passcode";
    public static String LOGIN_LBL_CALLME = "Call Me";
    public static String LOGIN_LBL_NOPASSCODE = "Didn’t get passcode?";
    public static String LOGIN_LBL_ENTER_CODE_SENT = "Enter Passcode (sent in sms)";
    public static String LOGIN_LBL_PASSCODESENT = "Passcode sent in text";
    public static String LOGIN_LBL_VERSION = "Version";

    public static String LOGIN_BTN_LOGIN = "Log In";
    public static String LOGIN_BTN_ACTIVATE = "Activate";

    /**
     * The LOGIN_MSG_ fields come from login_msg_ tags. LOGIN_PHONENO_INVLID has no msg segment in
     * its key or its tag.
     */
    public static String LOGIN_MSG_PASSCODE_RECEIVED = "Passcode is received via text message";
    public static String LOGIN_MSG_ENTERPASSCODE = "Please Enter Passcode";
    public static String LOGIN_MSG_ENTERPHONE = "Please Enter PhoneNumber";
    public static String LOGIN_MSG_ENTERPROMOCODE = "Please Enter Promocode";
    public static String LOGIN_MSG_NOPINRECEIVE = "Couldn't read server response, try again after 2 minutes";
    public static String LOGIN_MSG_LOGINFAILED = "Login failed";
    public static String LOGIN_MSG_CALLSETUPREQFAILED = "Login request failed, please try again!!!";
    public static String LOGIN_PHONENO_INVLID = "Invalid phone number, please enter your phone number starting with country code";

    /**
     * Filled from the invite_ tags, for example invite_your_name for INVITE_YOUR_NAME and
     * invite_lbl_selectContacts for INVITE_LBL_SELECTCONTACTS.
     */
    public static String INVITE_TITLE = "Invite Friends";
    public static String INVITE_HEADING = "From";
    public static String INVITE_YOUR_NAME = "Your Name";
    public static String INVITE_LBL_SELECTCONTACTS = "Select Contacts";
    public static String INVITE_LBL_ALL = "All";
    public static String INVITE_BTN_INVITE = "INVITE & EARN";

    /**
     * Filled from the recentCalls_ tags. RECENTCALLS_LBL_MIN holds the plural form, while
     * CONTACTS_MIN further down holds the singular.
     */
    public static String RECENTCALLS_HEADING = "Recent Calls";
    public static String RECENTCALLS_LBL_MISSED = "MISSED";
    public static String RECENTCALLS_LBL_ALL = "ALL";
    public static String RECENTCALLS_LBL_MIN = "mins";

    /**
     * SMS_MSG_FAILEDTOSEND is declared here, but its key is loaded alongside the other SMS_MSG_
     * keys; declaration order and load order are independent.
     */
    public static String SMS_HEADING = "Messages";
    public static String SMS_EDIT = "Edit";
    public static String SMS_MSG_FAILEDTOSEND = "SMS send failed";

    /**
     * NEWSMS_HEADING has its own key and tag, apart from the SMS_ group it is declared with.
     */
    public static String NEWSMS_HEADING = "New Message";
    public static String SMS_LBL_TO = "To";
    public static String SMS_LBL_ENTERNUMBER = "Enter Number";
    public static String SMS_LBL_ENTERHERE = "Enter here";
    public static String SMS_LBL_DELETEALL = "Delete All";
    public static String SMS_LBL_SEND = "Send";

    /**
     * Shares its text with SMS_LBL_SEND just above, but has its own key, so the two can diverge
     * after a download.
     */
    public static String SMS_BTN_SEND = "Send";

    public static String SMS_MSG_FAILEDTODELETE = "Failed to delete Message";
    public static String SMS_MSG_ENTERNUMBER = "Please enter phone number";
    public static String SMS_MSG_ENTERMSG = "Please enter message";
    public static String SMS_MSG_SELECTMSG = "Please select message";

    /**
     * The RATES_ fields come from the rates_ tags. RATES_OPT_PLEASESELECT is filled from
     * rates_opt_pleaseSelect.
     */
    public static String RATES_HEADING = "Rates Calculator";
    public static String RATES_LBL_BYNUMBER = "By Number";
    public static String RATES_LBL_BYAREA = "By Area";
    public static String RATES_LBL_INTLNO = "International Number";
    public static String RATES_LBL_COUNTRY = "Country";
    public static String RATES_LBL_AREA = "Area";
    public static String RATES_LBL_MINUTES = "minutes";
    public static String RATES_LBL_YOURRATE = "Your Rates";

    public static String RATES_OPT_PLEASESELECT = "Please Select";

    /**
     * Filled from aboutUs_lbl_version and aboutUs_lbl_custService.
     * TOPUPCONFIRMATION_LBL_CUSTSERVICE is a separate text with a separate key.
     */
    public static String ABOUTUS_LBL_VERSION = "Version";
    public static String ABOUTUS_LBL_CUSTSERVICE = "Customer Service";

    /**
     * Comes from the tag dialer_title, stored apart from the DIALER_MSG_ keys above.
     */
    public static String DIALER_TITLE = "Dialer";

    /**
     * FUNDS_HEADING and MENU_ADDFUNDS start with the same text, but a download can change either
     * one alone.
     */
    public static String FUNDS_HEADING = "Add Funds";
    public static String FUNDS_CREDIT_CARD = "Credit Card";
    /**
     * Separate from FUNDS_MSG_SELECTAMOUNT and TOPUP_LBL_SELECTAMOUNT, which have their own keys
     * and texts.
     */
    public static String FUNDS_SELECTAMOUNT = "——Select Amount——";
    public static String FUNDS_CARDINFO = "Card Information";
    public static String FUNDS_CARDNAME = "Credit Card Name";
    public static String FUNDS_CARDNO = "Credit Card Number";
    public static String FUNDS_EXPMONTH = "Exp Month";
    public static String FUNDS_EXPYEAR = "Exp Year";
    public static String FUNDS_CVV = "Security Code (CVV)";
    public static String FUNDS_BILLING_INFO = "Billing Info";
    public static String FUNDS_BILLINGADDRESS = "Billing Address";
    public static String FUNDS_ADDRESS1 = "Address 1";
    public static String FUNDS_ADDRESS2 = "Address 2";
    public static String FUNDS_CITY = "City";
    public static String FUNDS_STATE = "State";
    public static String FUNDS_PROVINCE = "Province";
    public static String FUNDS_POSTALCODE = "Zip/Postal Code";
    public static String FUNDS_EMAIL = "Email Address";
    public static String FUNDS_SAVE_BILLING = "Save Billing Info";
    public static String FUNDS_NEXT = "Next";
    public static String FUNDS_CHARGECREDITCARD = "Charge my Credit Card";
    /**
     * FUNDS_BTN_CHARGE starts equal to FUNDS_CHARGECREDITCARD just above and is filled from the
     * tag funds_btn_Charge.
     */
    public static String FUNDS_BTN_CHARGE = "Charge my Credit Card";

    /**
     * The FUNDS_MSG_ fields come from funds_msg_ tags. funds_msg_cardName_inv feeds
     * FUNDS_MSG_CARDNAME_INV, and funds_msg_postalcode feeds FUNDS_MSG_POSTALCODE.
     */
    public static String FUNDS_MSG_SELECTAMOUNT = "Please select an amount";
    public static String FUNDS_MSG_SELECTCARDNAME = "Please provide name on Credit Card";
    public static String FUNDS_MSG_CARDNAME_INV = "Please enter a valid Name";
    public static String FUNDS_MSG_INVALIDCARDNO = "Credit Card number is not valid.";
    public static String FUNDS_MSG_SELECTEXPMONTH = "Please select Exp. Month.";
    public static String FUNDS_MSG_SELECTEXPYEAR = "Please select Exp. Year.";
    public static String FUNDS_MSG_FILLCVV = "Please provide security code (CVV/CVD) from back of your card";
    public static String FUNDS_MSG_EXP_DATE = "Invalid credit card expiry, select a future date";
    public static String FUNDS_MSG_FILLADDRESS = "Please provide a valid Address";
    public static String FUNDS_MSG_FILLCITY = "Please provide a valid City name";
    public static String FUNDS_MSG_FILLSTATE = "Please provide State/Province";
    public static String FUNDS_MSG_EMAIL = "Please provide a valid email address";
    public static String FUNDS_MSG_POSTALCODE = "Please provide a valid Postal/Zip code";

    /**
     * The OPTIONS_LBL_ fields come from the tags options_lbl_callType,
     * options_lbl_announceBalance, options_lbl_announceMinutes, options_lbl_announcement and
     * options_lbl_useWifi.
     */
    public static String OPTIONS_LBL_CALLTYPE = "Call Type";
    public static String OPTIONS_LBL_ANNOUNCEBALANCE = "Announce Balance";
    public static String OPTIONS_LBL_ANNOUNCEMINUTES = "Announce Minutes";
    public static String OPTIONS_LBL_ANNOUNCEMENT = "Announcements";
    public static String OPTIONS_LBL_USEWIFI = "Use Wifi When Available";

    public static String OPTIONS_MSG_NOT_SAVED = "Couldn't update settings on the server, please try again later.";

    /**
     * Filled from gen_call_callback, gen_call_Local and gen_call_voip. The capital L in the middle
     * tag must match the server exactly.
     */
    public static String GEN_CALL_CALLBACK = "Callback";
    public static String GEN_CALL_LOCAL = "Direct Access";
    public static String GEN_CALL_VOIP = "VoIP call";

    /**
     * Holds the %@ token. The two PART fields below split the same sentence at that point and are
     * stored under their own keys.
     */
    public static String GEN_INTERNETREQUIRED = "Could not connect to internet, Internet connection is required for %@ to work properly. Please connect to the Internet and try again.";
    public static String GEN_INTERNETMSGPART1 = "Could not connect to internet, Internet connection is required for";
    public static String GEN_INTERNETMSGPART2 = "to work properly. Please connect to the Internet and try again.";

    /**
     * Filled from the tag gen_Warning, which has a capital W.
     */
    public static String GEN_WARNING = "Warning";

    public static String GEN_CANCEL = "Cancel";
    public static String GEN_CONTINUE = "Continue";

    /**
     * Comes from gen_networkNotAvailable, a different key from GEN_NOTCONNECTTOSERVER and
     * GEN_NOSERVER_CHECKINTERNET.
     */
    public static String GEN_NETWORKNOTAVAILABLE = "Internet not available";

    public static String GEN_MESSAGE = "Message";
    public static String GEN_DISMISS = "Dismiss";
    public static String GEN_OK = "OK";

    /**
     * Filled from the tag gen_noServer_CheckInternet, whose capitals must match the server's
     * element name.
     */
    public static String GEN_NOSERVER_CHECKINTERNET = "Could not communicate with server, please check internet connection and try again";

    public static String GEN_INVALID_SERVER_RESPONSE = "Unexpected server response, please check your input and try again."; // Server Unexpected Response
    public static String GEN_PROBLEM_PROCESSING = "There was some problem in processing your request";

    public static String GEN_LOADING = "Loading…";
    public static String GEN_OKTHANKS = "Okay, Thanks";

    public static String GEN_PLEASE_WAIT = "Please Wait...";

    public static String GEN_PULLUPTOREFRESH = "Pull up to refresh...";
    public static String GEN_RELEASETOREFRESH = "Release to refresh...";

    public static String GEN_FAILEDENABLESIP = "Failed to enable VoIP Calling";
    public static String GEN_FAILEDTOSAVEANNOUNCEMENTS = "Failed to save Announcements";

    public static String GEN_DONE = "Done";
    public static String GEN_CLOSE = "Close";
    public static String GEN_NOTCONNECTTOSERVER = "Could not connect to server.";

    public static String GEN_CHECK_INPUT_RETRY = "Please check your input and try again";

    public static String GEN_PRIVACY_POLICY = "Privacy Policy";
    /**
     * GEN_NO, GEN_YES, GEN_SETTINGS and GEN_PERMISSION_REQUIRED have no preference key and no
     * server tag, so they keep these declared texts through Init and every update.
     */
    public static String GEN_NO = "No";
    public static String GEN_YES = "Yes";
    public static String GEN_SETTINGS = "Settings";
    public static String GEN_PERMISSION_REQUIRED = "Permission Required";

    /**
     * The TOPUP_ fields come from topup_ tags. The misspelling recepient appears in both tags and
     * keys for TOPUP_LBL_RECEPIENTNO and TOPUP_LBL_RECEPIENTAMOUNT.
     */
    public static String TOPUP_HEADING = "Mobile Recharge";
    public static String TOPUP_LBL_SENDERAMOUNT = "Amount to send";
    public static String TOPUP_LBL_RECEPIENTNO = "Recipient’s Mobile Number";
    public static String TOPUP_LBL_SENDTO = "Send recharge to";
    public static String TOPUP_LBL_BETWEEN = "Between";
    public static String TOPUP_LBL_SELECTOPERATOR = "Please Select Operator";
    public static String TOPUP_LBL_RECEPIENTAMOUNT = "Recipient will receive";
    public static String TOPUP_LBL_SELECTAMOUNT = "Please Select Amount";
    public static String TOPUP_LBL_AND = "and";
    public static String TOPUP_LBL_SEND = "Send";
    public static String TOPUP_LBL_RECENTTRANS = "Recent Transactions";

    public static String TOPUP_MSG_AMOUNTREQUIRED = "Please select or enter an amount";
    public static String TOPUP_MSG_ENTERVALIDAMOUNT = "Please enter valid amount";
    public static String TOPUP_MSG_ENTERVALIDNUMBER = "Please enter valid number";
    public static String TOPUP_MSG_FAILEDTOLOADOPERATORS = "Failed to load mobile operators";
    public static String TOPUP_MSG_FAILEDTOPROCESS = "Failed to process";

    /**
     * Filled from topup_status_failed, a different key from TOPUP_MSG_FAILEDTOPROCESS.
     */
    public static String TOPUP_STATUS_FAILED = "Failed";

    /**
     * Most texts in this group end with a colon. A download replaces each text whole, colon
     * included.
     */
    public static String TOPUPCONFIRMATION_LBL_TOPUPCONFIRMATION = "Topup confirmation";
    public static String TOPUPCONFIRMATION_LBL_OPERATOR = "Operator:";
    public static String TOPUPCONFIRMATION_LBL_COUNTRY = "Country:";
    public static String TOPUPCONFIRMATION_LBL_NAME = "Name:";
    public static String TOPUPCONFIRMATION_LBL_NUMBER = "Number:";
    public static String TOPUPCONFIRMATION_LBL_AMOUNT = "Amount:";
    public static String TOPUPCONFIRMATION_LBL_CURRENCY = "Currency:";
    public static String TOPUPCONFIRMATION_LBL_TAX = "Tax:";
    public static String TOPUPCONFIRMATION_LBL_SENTAMOUNT = "Sent Amount:";
    public static String TOPUPCONFIRMATION_LBL_AMOUNTCHARGED = "Amount Charged:";
    public static String TOPUPCONFIRMATION_LBL_CUSTSERVICE = "Cust Service:";
    public static String TOPUPCONFIRMATION_LBL_TRANSID = "Trans ID:";

    /**
     * TOPUPCONFIRMATION_BTN_CANCEL starts equal to GEN_CANCEL but is stored under its own key.
     */
    public static String TOPUPCONFIRMATION_BTN_CANCEL = "Cancel";
    public static String TOPUPCONFIRMATION_BTN_CONFIRMTRANS = "Confirm Transaction";

    /**
     * The MENU_ fields come from menu_ tags, for example menu_callOptions for MENU_CALLOPTIONS and
     * menu_inviteFriends for MENU_INVITEFRIENDS.
     */
    public static String MENU_PHONE = "Phone";
    public static String MENU_BALANCE = "Balance";
    public static String MENU_ADDFUNDS = "Add Funds";
    public static String MENU_CALLRATES = "Call Rates";
    public static String MENU_ABOUTUS = "About Us";
    public static String MENU_INVITEFRIENDS = "Invite Friends & Earn Credits";
    public static String MENU_LOGOUT = "Logout";
    public static String MENU_CALLOPTIONS = "Call Options";

    /**
     * Comes from tabs_messages, separate from sms_heading even though both start as Messages.
     */
    public static String TABS_MESSAGES = "Messages";

    /**
     * The CONTACTS_ fields come from contacts_ tags. contacts_freeCall is the only one with a
     * capital letter.
     */
    public static String CONTACTS_TITLE = "Contacts";
    public static String CONTACTS_HEADING = "Contact Details";
    public static String CONTACTS_MOBILE = "Mobile";
    public static String CONTACTS_HOME = "Home";
    public static String CONTACTS_WORK = "Work";
    public static String CONTACTS_FREECALL = "Free Oye Call";
    public static String CONTACTS_MIN = "min";
    public static String CONTACTS_CANCEL = "Cancel";

    /**
     * Filled from the tag contact_picker_select_numer. Its prefix has no s, unlike the contacts_
     * tags above.
     */
    public static String CONTACT_PICKER_SELECT_NUMER = "Please select phone number";

    /**
     * The VOIPCALL_BTN_ fields come from voipcall_btn_ tags, for example voipcall_btn_call_end for
     * VOIPCALL_BTN_CALL_END.
     */
    public static String VOIPCALL_BTN_SPEAKER = "Speaker";
    public static String VOIPCALL_BTN_MUTE = "Mute";
    public static String VOIPCALL_BTN_KEYPAD = "Keypad";
    public static String VOIPCALL_BTN_CALL_END = "End Call";
    public static String VOIPCALL_BTN_RESUME = "Resume";
    public static String VOIPCALL_BTN_HOLD = "Hold";
    public static String VOIPCALL_BTN_SPEAK = "Speak";
    public static String VOIPCALL_BTN_ANSWER = "Answer";
    public static String VOIPCALL_BTN_DECLINE = "Decline";
    public static String VOIPCALL_BTN_HIDE = "Hide";

    /**
     * Filled from voipcall_Initializing_voip, the last put in updateFromServer.
     */
    public static String VOIPCALL_INITIALIZING_VOIP = "Initializing VoIP...";

    /**
     * The START_ fields come from start_ tags with underscores between words, such as
     * start_access_no_set for START_ACCESS_NO_SET.
     */
    public static String START_INITIALIZING = "Initializing Application...";
    public static String START_ACCESS_NO = "Loading access number...";
    public static String START_CHECKING_INTERNET = "Checking Internet connection...";
    public static String START_LOGGING_IN = "Logging In...";
    public static String START_APP_SETTING = "Loading application settings...";
    public static String START_USER_INFO = "Loading user information...";
    public static String START_USER_SETTING = "Loading user settings...";
    public static String START_ACCESS_NO_SET = "Setting access number...";

    /**
     * From here to the end, no field is read in LoadFromPreferences or written in
     * updateFromServer. A download never changes these texts; they change only if other code
     * assigns them.
     */
    public static String PERMISSION_REQUIRED_CONTACTS_READ="To display a list of your contacts and/or to allow you to call numbers of your contacts, we need your permission for reading your device contacts.\n\nPlease enable permission(s) to read contacts from your app settings";
    /**
     * Uses the indexed {0} placeholder that java.text.MessageFormat fills, not the %s form of
     * GEN_NEW_VERSION_AVAILABLE. A formatter of one style prints the other style's placeholder
     * literally.
     */
    public static String PERMISSION_REQUIRED_CALL_PHONE="{0} dials an Access Number to connect with our servers as per your selected Call Method.\nWe cannot make this call without permission to Make Phone Calls.\n\nPlease allow 'Make Phone Calls' permission from your app settings.";
    public static String PERMISSION_REQUIRED_USE_VOIP="To make a call using VoIP over Internet, we need your permission to use your device's VoIP capabilities (SIP) as well as use your Microphone to transmit your audio during the call.\nWe cannot complete your request without these permission(s).\n\nPlease allow these permission(s) form your app settings.";
    /**
     * Takes two indexed arguments, {0} and {1}. With MessageFormat, an argument array that is too
     * short leaves the unmatched placeholder in the output, for example {1} when only one value is
     * passed.
     */
    public static String PERMISSION_REASON_CALL_PHONE="{0} dials an Access Number (e.g. {1}) to connect with our servers which in turn connect your call to desired destination number.\n\nWe need your permission to dial  from your phone.";
    public static String PERMISSION_REASON_CONTACTS_READ="We need to read your contacts from your phone device to allow one-touch dialing.\n\nWe need your permission to access your contacts";
    /**
     * Has only {0}, so one argument fills it; any extra arguments are ignored by MessageFormat.
     */
    public static String PERMISSION_REASON_READ_PHONE_NO="For your convenience, {0} can try to autofill your phone number from your SIM.\nIt will need you to allow permission for reading your Phone Number/State.";
    public static String PERMISSION_REASON_USE_VOIP="To make a VOIP call over Internet, we use your Internet connection, your device's VoIP capabilities and your Microphone to transmit your voice.\n\nWe need your permission to use this functionality of your phone.";
    /**
     * Contains no placeholder, so it can be shown without formatting.
     */
    public static String PERMISSION_GET_SERVER_RATES="We can try to resolve calling rates for phone number(s) in your contact list.\nWe will send phone numbers of your contact list (without any personal information) to our servers to resolve their calling rates.\n\nDo you allow us to send these phone numbers to our servers?";

}
