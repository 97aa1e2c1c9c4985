/*
 * Builds request addresses for a set of server endpoints and hands each one to the Network helper,
 * returning whatever string that helper gives back. Init must run first. It reads
 * AppSettings.API_Url and AppSettings.API_Folder and stores one absolute endpoint address per
 * static field, and each public method later reads one of those fields. Each request method then
 * appends "?" plus a shared parameter string from App, either the ApiBaseParams field or the
 * result of getApiExtParams(), and passes its own arguments as query parameters in an Android
 * Uri.Builder. All state is static and shared by every caller, and calling Init again rebuilds
 * every address from the current settings.
 */
package evviVel.Controllers;

import android.net.Uri;

import ca.pelvoria.receivers.AppSignatureHelper;

import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;

public class MobileAPI {
    //region Private Members

    private static String APP_SETTINGS;
    /**
     * Each endpoint field stays null until Init runs. Java string concatenation turns null into
     * "null", so calling a request method first would not throw here but would build an address
     * starting with "null?".
     */
    private static String APP_RESOURCES;
    private static String APP_INTERFACE;
    private static String CALL_BACK;
    private static String CLIENT_SETUP;
    private static String CONTACTS_LIST;
    private static String CONTACTS_POST;
    private static String DIRECT_DIAL_SET;
    private static String ENABLE_SIP;
    private static String GET_PIN_CALLBACK;
    private static String LINE_INFO_GET;
    private static String LINE_INFO_SET;
    private static String USER_LOGIN;
    private static String CONVERSATION_LIST;
    private static String CONVERSATION_GET;
    private static String MESSAGE_SEND;
    private static String TOPUP_HISTORY;
    private static String TOPUP_OPERATOR_LIST;
    private static String TOPUP_CHARGE;
    private static String CALLING_COUNTRY_LIST;
    private static String CLIENT_INFO_GET;
    private static String CLIENT_INFO_SET;
    private static String CREDIT_CARD_CHARGE;
    private static String CALLING_RATES;
    private static String PHONE_AREA_GET;
    private static String INVITE_FRIENDS;
    private static String CALL_LOG_LIST;

    /**
     * The private constructor stops instantiation, because every member is static and reached
     * through the class name.
     */
    private MobileAPI() {}

    //endregion

    //region Initialization

    public static void Init() {
        // Only logs a debug line before the addresses are rebuilt.
        Logging.logDebug("MobileAPI.Init", "Initializing Mobile API");

        // Each address is API_Url, then API_Folder, then the script name, with no separator added,
        // so the settings must carry their own slashes. For example, a base of "A/" and a folder
        // of "B/" give "A/B/AppSettings.asp". The values are copied now, so a later change to
        // AppSettings has no effect until Init runs again.
        APP_SETTINGS = AppSettings.API_Url + AppSettings.API_Folder + "AppSettings.asp";
        APP_RESOURCES = AppSettings.API_Url + AppSettings.API_Folder + "AppResources.aspx";
        APP_INTERFACE = AppSettings.API_Url + AppSettings.API_Folder + "AppInterface.aspx";
        CALL_BACK = AppSettings.API_Url + AppSettings.API_Folder + "CallMeBack.asp";
        CLIENT_SETUP = AppSettings.API_Url + AppSettings.API_Folder + "ClientSetup.asp";
        CONTACTS_LIST = AppSettings.API_Url + AppSettings.API_Folder + "ContactsList.aspx";
        CONTACTS_POST = AppSettings.API_Url + AppSettings.API_Folder + "ContactsPost.aspx";
        DIRECT_DIAL_SET = AppSettings.API_Url + AppSettings.API_Folder + "DirectDialSet.asp";
        ENABLE_SIP = AppSettings.API_Url + AppSettings.API_Folder + "EnableSipCalling.asp";
        GET_PIN_CALLBACK = AppSettings.API_Url + AppSettings.API_Folder + "ClientPinGet.asp";
        LINE_INFO_GET = AppSettings.API_Url + AppSettings.API_Folder + "CallbackLinesList.asp";
        LINE_INFO_SET = AppSettings.API_Url + AppSettings.API_Folder + "LineInfoSet.asp";
        USER_LOGIN = AppSettings.API_Url + AppSettings.API_Folder  + "UserLogin.asp";
        CONVERSATION_LIST = AppSettings.API_Url + AppSettings.API_Folder + "SmsConversationList.aspx";
        CONVERSATION_GET = AppSettings.API_Url + AppSettings.API_Folder + "SmsConversationGet.asp";
        // Unlike every other endpoint, this one is built from API_Url alone plus its own fixed
        // folder segment, so changing API_Folder does not move it.
        MESSAGE_SEND = AppSettings.API_Url + "Callture/IntlSmsSend.aspx";
        TOPUP_HISTORY = AppSettings.API_Url + AppSettings.API_Folder + "TopupHistory.asp";
        TOPUP_OPERATOR_LIST = AppSettings.API_Url + AppSettings.API_Folder + "TopupOperatorList.asp";
        TOPUP_CHARGE = AppSettings.API_Url + AppSettings.API_Folder + "TopupCharge.asp";
        CALLING_COUNTRY_LIST = AppSettings.API_Url + AppSettings.API_Folder + "CallingCountryList.asp";
        CLIENT_INFO_GET = AppSettings.API_Url + AppSettings.API_Folder + "ClientInfoGet.asp";
        CLIENT_INFO_SET = AppSettings.API_Url + AppSettings.API_Folder + "ClientInfoSet.asp";
        CREDIT_CARD_CHARGE = AppSettings.API_Url + AppSettings.API_Folder + "CCChargeMobi.asp";
        CALLING_RATES = AppSettings.API_Url + AppSettings.API_Folder + "CallingRates.asp";
        PHONE_AREA_GET = AppSettings.API_Url + AppSettings.API_Folder + "PhoneAreaGet.asp";
        INVITE_FRIENDS = AppSettings.API_Url + AppSettings.API_Folder + "InviteFriends.asp";
        // This is the last field set, and RecentCalls is its only reader.
        CALL_LOG_LIST=AppSettings.API_Url + AppSettings.API_Folder+ "CallLogList.asp";
    }
    //endregion

    //region Public Methods

    public static String getAppSettings() {
        // Uses getApiExtParams(), which is called afresh on each request. Seven methods use it:
        // this one, ClientSetup, UserLogin, LineInfoGet, TopupOperatorList, TopupCharge and
        // inviteFriends. The rest read the ApiBaseParams field instead. Either string is inserted
        // as is after "?", with no encoding applied here.
        return Network.GetUrl(APP_SETTINGS + "?" + App.getApiExtParams());
    }

    public static String getAppResources() {
        // Lang carries App.locale in Locale.toString form, so a locale for English in Canada goes
        // out as "en_CA" with an underscore, read at the moment of the call.
        return Network.GetUrl(APP_RESOURCES + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("Lang", App.locale.toString()));
    }

    public static String getAppInterface() {
        // Sends only the shared base parameters, with no builder and no per-call arguments, the
        // same as getAppSettings sends its extended set alone.
        return Network.GetUrl(APP_INTERFACE + "?" + App.ApiBaseParams);
    }

    public static String ClientSetup(String TelNo, String Pin, String DeviceToken) {
        // MsgCode is computed by AppSignatureHelper.getAppSignature() on every call, while the
        // other three values come straight from the caller. Uri.Builder percent-encodes each key
        // and value, so a '&' or '+' in a PIN cannot split or alter the query.
        return Network.GetUrl(CLIENT_SETUP + "?" + App.getApiExtParams(),
                new Uri.Builder()
                        .appendQueryParameter("TelNo", TelNo)
                        .appendQueryParameter("Pin", Pin)
                        .appendQueryParameter("DeviceToken", DeviceToken)
                        .appendQueryParameter("MsgCode",AppSignatureHelper.getAppSignature()));
    }

    public static String UserLogin(String LoginUsr, String LoginPwd, String TelNo) {
        // The credentials and phone number are appended in the order given. This endpoint takes
        // the extended parameter set and no client ID or key.
        return Network.GetUrl(USER_LOGIN+ "?" + App.getApiExtParams(),
                new Uri.Builder()
                        .appendQueryParameter("LoginUsr", LoginUsr)
                        .appendQueryParameter("LoginPwd", LoginPwd)
                        .appendQueryParameter("TelNo", TelNo));
    }

    public static String GetPinByCallback(String TelNo) {
        // The phone number is the only per-call value. Like the three app-level getters,
        // ClientSetup, UserLogin and ContactsList, this method sends no Key.
        return Network.GetUrl(GET_PIN_CALLBACK + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("TelNo", TelNo)
                );
    }

    public static String LineInfoGet(String ClientID, String Key, String LineNo ,String DeviceToken, String OwnerName) {
        // OwnerName and DeviceToken travel alongside the identity values. This is one of the few
        // client-scoped calls that use the extended parameter set rather than the base one.
        return Network.GetUrl(LINE_INFO_GET + "?" + App.getApiExtParams(),
                new Uri.Builder()
                        .appendQueryParameter("ClientID", ClientID)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("DeviceToken", DeviceToken)
                        .appendQueryParameter("OwnerName", OwnerName));
    }
    /**
     * Numbers and flags pass through String.valueOf, so each boolean goes out as the word "true"
     * or "false" and CallTypeId as decimal digits. For example, a CallTypeId of 2 with Wi-Fi
     * enabled sends CallTypeId=2 and UseWifiEnabled=true.
     */
    public static String LineInfoSet(String CLID, String Key, String LineNo, int CallTypeId, boolean UseWifiEnabled, boolean PlayBalance, boolean PlayMinutes) {
        return Network.GetUrl(LINE_INFO_SET + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("CLID", CLID)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("CallTypeId", String.valueOf(CallTypeId))
                        .appendQueryParameter("UseWifiEnabled", String.valueOf(UseWifiEnabled))
                        .appendQueryParameter("PlayBalance", String.valueOf(PlayBalance))
                        .appendQueryParameter("PlayMinutes", String.valueOf(PlayMinutes)));
    }
    /**
     * The query keys follow the order of the append calls, so here Key comes last, after Action.
     * That differs from most methods, where Key follows the client ID.
     */
    public static String DirectDialSet(String CLID, String Key, String LineNo, String TelNo, String DestNo, String SpeedDialNo, String Action) {
        return Network.GetUrl(DIRECT_DIAL_SET + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("CLID", CLID)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("TelNo", TelNo)
                        .appendQueryParameter("DestNo", DestNo)
                        .appendQueryParameter("SpeedDialNo", SpeedDialNo)
                        .appendQueryParameter("Action", Action)
                        .appendQueryParameter("Key", Key));
    }
    /**
     * Enable is forwarded exactly as the caller spelled it. Only CallTypeId is converted, so the
     * caller decides whether the flag reads as "1", "true" or anything else.
     */
    public static String EnableSipCalling(String CLID, String Key, String LineNo, String TelNo, String Enable, int CallTypeId) {
        return Network.GetUrl(ENABLE_SIP + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("CLID", CLID)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("TelNo", TelNo)
                        .appendQueryParameter("Enable", Enable)
                        .appendQueryParameter("CallTypeId", String.valueOf(CallTypeId))
                        .appendQueryParameter("Key", Key));
    }
    public static String ContactsPost(String ClientId, String Key, String LineNo, String XML) {
        // The whole XML document becomes one query value. Uri.Builder percent-encodes it, so
        // markup characters such as '<', '"' and '&' become escapes instead of breaking the query.
        return Network.GetUrl(CONTACTS_POST + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("ClientId", ClientId)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("XML", XML));
    }
    public static String ContactsList(String ClientId, String LineNo) {
        // Compact is fixed at "1", so callers cannot request any other form of the list through
        // this method.
        return Network.GetUrl(CONTACTS_LIST + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("ClientId", ClientId)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("Compact", "1"));
    }
    public static String CallMeBack(String CLID, String Key, String No, String CallBackNo, String DestNo) {
        // All three phone numbers come from the caller unchanged, and none is checked or
        // normalised here.
        return Network.GetUrl(CALL_BACK + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("CLID", CLID)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("No", No)
                        .appendQueryParameter("CallBackNo", CallBackNo)
                        .appendQueryParameter("DestNo", DestNo));
    }
    public static String MessageConversationList(String CLID, String Key, String LineNo, String TelNo) {
        // This sends the same four identity values as CallingCountryList. MessageConversationGet
        // adds a PhoneNo to name one conversation.
        return Network.GetUrl(CONVERSATION_LIST + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("CLID", CLID)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("TelNo", TelNo));
    }
    public static String MessageConversationGet(String CLID, String Key, String LineNo, String TelNo, String PhoneNo) {
        // PhoneNo is appended after the caller's own TelNo, so the two numbers reach the server
        // under different keys.
        return Network.GetUrl(CONVERSATION_GET + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("CLID", CLID)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("TelNo", TelNo)
                        .appendQueryParameter("PhoneNo", PhoneNo));
    }
    public static String MessageSend(String CLID, String Key, String LineNo, String FromNo, String IntSmsNo, String IntSmsText) {
        // The request goes to the address built without API_Folder. IntSmsText is percent-encoded
        // by Uri.Builder, so spaces, line breaks and non-ASCII characters arrive as escapes.
        return Network.GetUrl(MESSAGE_SEND + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("CLID", CLID)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("FromNo", FromNo)
                        .appendQueryParameter("IntSmsNo", IntSmsNo)
                        .appendQueryParameter("IntSmsText", IntSmsText));
    }
    public static String TopupHistory(String ClientId, String Key, String LineNo, String PhoneNo, String LastPaymentId) {
        // LastPaymentId is forwarded as given, and an empty string is sent as an empty value.
        return Network.GetUrl(TOPUP_HISTORY + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("ClientId", ClientId)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("PhoneNo", PhoneNo)
                        .appendQueryParameter("LastPaymentId",LastPaymentId));
    }
    public static String TopupOperatorList(String CLID, String Key, String LineNo, String TelNo, String MobileNo) {
        // Uses the extended parameter set, the same as TopupCharge, so both top-up steps share the
        // same shared parameters.
        return Network.GetUrl(TOPUP_OPERATOR_LIST + "?" + App.getApiExtParams(),
                new Uri.Builder()
                        .appendQueryParameter("CLID", CLID)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("TelNo", TelNo)
                        .appendQueryParameter("MobileNo", MobileNo));
    }
    public static String TopupCharge(String CLID, String Key, String LineNo, String TelNo, String MobileNo, String MobileOperatorId, String Amount, String SenderAmount, String PaymentId, String SenderName, Boolean ConfirmedOrder) {
        // ConfirmedOrder is a boxed Boolean and toString() is called on it, so passing null throws
        // NullPointerException before Network is reached. The operator key is spelled
        // "MobileOperatorID" with a capital D. The amounts are passed as strings, so their format
        // is whatever the caller supplies.
        return Network.GetUrl(TOPUP_CHARGE + "?" + App.getApiExtParams(),
                new Uri.Builder()
                        .appendQueryParameter("CLID", CLID)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("TelNo", TelNo)
                        .appendQueryParameter("MobileNo", MobileNo)
                        .appendQueryParameter("MobileOperatorID",MobileOperatorId)
                        .appendQueryParameter("PaymentId", PaymentId)
                        .appendQueryParameter("Amount", Amount)
                        .appendQueryParameter("SenderAmount", SenderAmount)
                        .appendQueryParameter("SenderName", SenderName)
                        .appendQueryParameter("ConfirmedOrder",ConfirmedOrder.toString()));
    }
    public static String CallingCountryList(String CLID, String Key, String LineNo, String TelNo) {
        // Sends only the identity quartet used by several other calls, with no country or filter
        // argument.
        return Network.GetUrl(CALLING_COUNTRY_LIST + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("CLID", CLID)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("TelNo", TelNo));
    }
    public static String clientInfoGet(String CLID, String Key,Boolean BillingInfo) {
        // BillingInfo is boxed like ConfirmedOrder, so null throws NullPointerException, while
        // true sends the text "true".
        return Network.GetUrl(CLIENT_INFO_GET + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("CLID",CLID)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("BillingInfo",BillingInfo.toString()));
    }
    /**
     * Each address value is appended twice, once under its plain key and once with a B_ prefix.
     * For example, a City of X yields both City=X and B_City=X, so the billing address always
     * mirrors the contact address when set through this method.
     */
    public static String clientInfoSet(String CLID, String Key, String LineNo, String TelNo, String ClientName, String Address1, String Address2, String City, String Province, String PostalCode, String Country, String Email, String CC_No, String CC_Exp, String CC_CVV) {
        // Posted, as the card number, expiry and CVV must not appear in a URL
        return Network.PostUrl(CLIENT_INFO_SET + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("CLID", CLID)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("TelNo", TelNo)
                        .appendQueryParameter("ClientName", ClientName)
                        .appendQueryParameter("CC_Name", ClientName)  // sets both name and cc name
                        .appendQueryParameter("Address1", Address1)
                        .appendQueryParameter("B_Address1", Address1)
                        .appendQueryParameter("Address2", Address2)
                        .appendQueryParameter("B_Address2", Address2)
                        .appendQueryParameter("City", City)
                        .appendQueryParameter("B_City", City)
                        .appendQueryParameter("Province", Province)
                        .appendQueryParameter("B_Province", Province)
                        .appendQueryParameter("PostalCode", PostalCode)
                        .appendQueryParameter("B_PostalCode", PostalCode)
                        .appendQueryParameter("Country", Country)
                        .appendQueryParameter("B_Country", Country)
                        .appendQueryParameter("Email", Email)
                        .appendQueryParameter("CC_No", CC_No)
                        .appendQueryParameter("CC_Exp", CC_Exp)
                        .appendQueryParameter("CC_CVV", CC_CVV));
    }
    public static String creditCardCharge(String CLID, String Key, String No,String LoginUsr, float Amount ) {
        // Amount is a float converted with String.valueOf, so 10f goes out as "10.0" and 12.5f as
        // "12.5". From ten million upward, Java switches to exponent form, so 10000000f is sent as
        // "1.0E7".
        return Network.GetUrl(CREDIT_CARD_CHARGE + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("CLID",CLID)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("No", No)
                        .appendQueryParameter("LoginUsr", LoginUsr)
                        .appendQueryParameter("Amount", String.valueOf(Amount)));
    }
    public static String callingRates(String CLID, String Key, String LineNo, String TelNo, String CountryName, int CallType) {
        // ListItem is fixed at "RateArea", and CallType is converted to decimal digits, so a
        // CallType of 1 sends CallType=1.
        return Network.GetUrl(CALLING_RATES + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("CLID",CLID)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("TelNo", TelNo)
                        .appendQueryParameter("CountryName", CountryName)
                        .appendQueryParameter("CallType", String.valueOf(CallType))
                        .appendQueryParameter("ListItem", "RateArea"));
    }
    public static String phoneAreaGet(String CLID, String Key, String PhoneNo) {
        // The same ListItem key as callingRates is sent, but with the fixed value "CallArea", and
        // no line number or own phone number is included.
        return Network.GetUrl(PHONE_AREA_GET + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("CLID",CLID)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("PhoneNo", PhoneNo)
                        .appendQueryParameter("ListItem", "CallArea"));
    }
    public static String inviteFriends(String CLID, String Key, String LineNo, String TelNo, String OwnerName, String SelContacts) {
        // The last two keys are written in lower case, "ownername" and "selContacts", unlike the
        // capitalised keys elsewhere. All selected contacts travel as one caller-built string
        // value.
        return Network.GetUrl(INVITE_FRIENDS + "?" + App.getApiExtParams(),
                new Uri.Builder()
                        .appendQueryParameter("CLID",CLID)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("TelNo", TelNo)
                        .appendQueryParameter("ownername", OwnerName)
                        .appendQueryParameter("selContacts", SelContacts));
    }
    public static String RecentCalls(String ClientId, String Key, String LineNo, String CdrId) {
        // Both VoiceCallsOnly=1 and NoOfRows=30 are fixed, so every call sends a row count of 30
        // and the voice-only flag. CdrId is forwarded as given.
        return Network.GetUrl(CALL_LOG_LIST + "?" + App.ApiBaseParams,
                new Uri.Builder()
                        .appendQueryParameter("ClientId", ClientId)
                        .appendQueryParameter("Key", Key)
                        .appendQueryParameter("LineNo", LineNo)
                        .appendQueryParameter("CdrId", CdrId)
                        .appendQueryParameter("VoiceCallsOnly", "1")
                        .appendQueryParameter("NoOfRows", "30"));
    }
    //endregion
}
