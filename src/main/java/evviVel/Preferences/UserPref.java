/*
 * Keeps the signed-in user's account, line, SIP and call settings in one private SharedPreferences
 * file, exposed as static getter and setter pairs. Init must run before any other method, because
 * the constructor is what fills the static userPrefs and prefEditor fields, so a getter or setter
 * called first dereferences null. Every setter writes through the one shared editor and commits at
 * once, while clear uses apply, so its removal is written asynchronously. Each getter supplies its
 * own default when the key has never been stored.
 */
package evviVel.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

import evviVel.Utilities.Logging;

public class UserPref {

//region ..........Constants..........
public static final int CALL_TYPE_LOCALACCESS = 1;
public static final int CALL_TYPE_VOIP = 2;
public static final int CALL_TYPE_CALLBACK = 3;
//endregion

    //region ..........Variables..........
    private static SharedPreferences userPrefs;
    /**
     * One editor shared by all setters; since each put is committed immediately, no pending edit
     * carries over from one setter call to the next.
     */
    private static SharedPreferences.Editor prefEditor;
    /**
     * Used only by Init to avoid building a second instance; all other members are static and
     * never read it.
     */
    private static UserPref _instance;
    private static String _PreferenceFileName;
//endregion

    //region ..........Init / Clear..........
    private UserPref() {
        // The constructor is private, so Init is the only way in; it fills the static fields as a
        // side effect and sets _instance before Init assigns the same object again.
        Logging.logDebug("UserPref", "Loading User Preferences");

        // The file name is derived from the package name, for example "a.b" gives "a.b.user.pref".
        _PreferenceFileName = App.PackageName + ".user.pref";
        userPrefs = App.context.getSharedPreferences(_PreferenceFileName, Context.MODE_PRIVATE);
        prefEditor = userPrefs.edit();

        _instance = this;
    }

    /**
     * Repeated calls keep the first instance and do not reopen the preference file.
     */
    public static void Init() {
        if (_instance == null) {
            _instance = new UserPref();
        }
    }

    /**
     * Removes every key, including the call counters and per-permission request counts; apply
     * returns before the write reaches disk, unlike the setters' commit.
     */
    public static void clear() {
        prefEditor.clear().apply();
    }
//endregion

    //region ..........User Preferences Values..........
    public static void setGcmDeviceToken(String val) {
        prefEditor.putString("GcmDeviceToken", val).commit();
    }

    public static String getGcmDeviceToken() {
        // Unlike the other string getters, an unset token yields "_UNKNOWN" rather than an empty
        // string.
        return userPrefs.getString("GcmDeviceToken", "_UNKNOWN");
    }

    public static void setRegisteredNo(String val) {
        prefEditor.putString("RegisteredNo", val).commit();
    }

    public static String getRegisteredNo() {
        return userPrefs.getString("RegisteredNo", "");
    }

    public static void setLoginPin(String val) {
        prefEditor.putString("LoginPin", val).commit();
    }

    public static String getLoginPin() {
        return userPrefs.getString("LoginPin", "");
    }

    public static void setClientId(String val) {
        prefEditor.putString("ClientId", val).commit();
    }

    public static String getClientId() {
        return userPrefs.getString("ClientId", "");
    }

    public static void setClientNo(String val) {
        prefEditor.putString("ClientNo", val).commit();
    }

    public static String getClientNo() {
        return userPrefs.getString("ClientNo", "");
    }

    public static void setClientKey(String val) {
        prefEditor.putString("ClientKey", val).commit();
    }

    public static String getClientKey() {
        return userPrefs.getString("ClientKey", "");
    }

    public static void setClientName(String val) {
        prefEditor.putString("ClientName", val).commit();
    }

    public static String getClientName() {
        return userPrefs.getString("ClientName", "");
    }

    public static void setUserName(String val) {
        prefEditor.putString("UserName", val).commit();
    }

    public static String getUserName() {
        return userPrefs.getString("UserName", "");
    }

    public static void setUserPwd(String val) {
        prefEditor.putString("UserPwd", val).commit();
    }

    public static String getUserPwd() {
        return userPrefs.getString("UserPwd", "");
    }

    public static void setLineNo(String val) {
        prefEditor.putString("LineNo", val).commit();
    }

    public static String getLineNo() {
        return userPrefs.getString("LineNo", "");
    }

    public static void setSipUser(String val) {
        prefEditor.putString("SipUser", val).commit();
    }

    public static String getSipUser() {
        return userPrefs.getString("SipUser", "");
    }

    public static void setSipPwd(String val) {
        prefEditor.putString("SipPwd", val).commit();
    }

    public static String getSipPwd() {
        return userPrefs.getString("SipPwd", "");
    }

    public static void setSipProxy(String val) {
        prefEditor.putString("SipProxy", val).commit();
    }

    public static String getSipProxy() {
        return userPrefs.getString("SipProxy", "");
    }

    public static void setSipTimeOut(String val) {
        // The text is parsed before storing, so a non-numeric or null value throws
        // NumberFormatException and nothing is written.
        prefEditor.putInt("SipTimeOut", Integer.parseInt(val)).commit();
    }

    public static int getSipTimeOut() {
        // Defaults to 120 when no timeout has been stored.
        return userPrefs.getInt("SipTimeOut", 120);
    }

    public static void setSipUpdateTimeMs(Long val) {
        // Takes a boxed Long, so passing null throws NullPointerException on unboxing.
        prefEditor.putLong("SipUpdateTime", val).commit();
    }

    public static void setSipUpdateTimeMs() {
        prefEditor.putLong("SipUpdateTime", System.currentTimeMillis()).commit();
    }

    public static long getSipUpdateTimeMs() {
        return userPrefs.getLong("SipUpdateTime", 0L);
    }

    public static long getSipUpdateMins() {
        // Whole minutes since the stored time, truncated by integer division: 150000 ms ago gives
        // 2. With nothing stored the base is 0, so the result is the minutes since the epoch, a
        // very large number.
        long diff = System.currentTimeMillis() - userPrefs.getLong("SipUpdateTime", 0L);
        return diff / (1000L * 60);
    }

    public static void setDefaultAccessNo(String val) {
        prefEditor.putString("DefaultAccessNo", val).commit();
    }

    public static String getDefaultAccessNo() {
        return userPrefs.getString("DefaultAccessNo", "");
    }

    public static void setLineBalance(String val) {
        prefEditor.putString("LineBalance", val).commit();
    }

    public static String getLineBalance() {
        // The balance is stored as text and reformatted to two decimals on each read, so "12.5"
        // comes back as "12.50". String.format uses the default locale, so the separator may be a
        // comma, and an unparsable stored value throws NumberFormatException.
        return String.format("%.2f", Float.parseFloat(userPrefs.getString("LineBalance", "0.00")));
    }

    public static void setCallType(String val) {
        // This overload parses the text with Integer.parseInt, which lets the server's CallTypeId
        // string be stored directly but throws on a non-numeric value.
        prefEditor.putInt("CallType", Integer.parseInt(val)).commit();
    }

    public static void setCallType(int val) {
        prefEditor.putInt("CallType", val).commit();
    }

    public static int getCallType() {
        return userPrefs.getInt("CallType", CALL_TYPE_LOCALACCESS);
    }

    public static void setUseWifiCalling(Boolean useWifi) {
        prefEditor.putBoolean("UseWifiCalling", useWifi).commit();
    }

    public static Boolean getUseWifiCalling() {
        return userPrefs.getBoolean("UseWifiCalling", false);
    }

    public static void setAnnounceMin(boolean val) {
        prefEditor.putBoolean("AnnounceMin", val).commit();
    }

    public static boolean getAnnounceMin() {
        return userPrefs.getBoolean("AnnounceMin", false);
    }

    public static void setAnnounceBal(boolean val) {
        prefEditor.putBoolean("AnnounceBal", val).commit();
    }

    public static boolean getAnnounceBal() {
        return userPrefs.getBoolean("AnnounceBal", false);
    }

    public static void setLastDialedNo(String val) {
        prefEditor.putString("LastDialedNo", val).commit();
    }

    public static String getLastDialedNo() {
        return userPrefs.getString("LastDialedNo", "");
    }

    public static void setLastCdrId(String val) {
        prefEditor.putString("LastCdrId", val).commit();
    }

    public static String getLastCdrId() {
        // Defaults here and for the payment limits are non-empty: "0" for LastCdrId and
        // MinPayment, "100" for MaxPayment.
        return userPrefs.getString("LastCdrId", "0");
    }

    public static void setMinPayment(String val) {
        prefEditor.putString("MinPayment", val).commit();
    }

    public static String getMinPayment() {
        return userPrefs.getString("MinPayment", "0");
    }

    public static void setMaxPayment(String val) {
        prefEditor.putString("MaxPayment", val).commit();
    }

    public static String getMaxPayment() {
        return userPrefs.getString("MaxPayment", "100");
    }

    public static void setAllowsContactSync(boolean val) {
        prefEditor.putBoolean("AllowsContactSync", val).commit();
    }

    public static boolean getAllowsContactSync() {
        return userPrefs.getBoolean("AllowsContactSync", false);
    }

    public static void addLocalCallCount() {
        // Increments by reading the current count and committing it plus one, so 4 becomes 5; an
        // unset count starts from 0 and becomes 1.
        prefEditor.putInt("LocalCallCount", getLocalCallCount() + 1).commit();
    }

    public static int getLocalCallCount() {
        return userPrefs.getInt("LocalCallCount", 0);
    }

    public static void addVoipCallCount() {
        prefEditor.putInt("VoipCallCount", getVoipCallCount() + 1).commit();
    }

    public static int getVoipCallCount() {
        return userPrefs.getInt("VoipCallCount", 0);
    }

    public static void addPermissionRequestCount(String val) {
        // The key is "PERM_REQ_" plus val, so each permission string keeps its own counter
        // starting at 0.
        prefEditor.putInt("PERM_REQ_" + val, getPermissionRequestCount(val) + 1).commit();
    }

    public static int getPermissionRequestCount(String val) {
        return userPrefs.getInt("PERM_REQ_" + val, 0);
    }
//endregion
}
