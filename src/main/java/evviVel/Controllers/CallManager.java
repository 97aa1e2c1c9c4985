/*
 * Places an outgoing phone call by one of three routes: a local access number fetched from the
 * server and then dialed, a VoIP call handed to ActivityVoipCall, or a server callback request.
 * The route comes from the caller's call type or from the saved call type, Wi-Fi state and SIP
 * registration. doCall is the entry point. It validates the number, checks the device permissions
 * for the saved call type, then runs an AsyncTask that picks the route in the background and
 * dispatches it on the UI thread. All state is static and shared: the requesting activity, one
 * progress dialog reused by every route, and the pending number and call type that resumeCall or
 * resumeVoipCall replay after a permission grant.
 */
package evviVel.Controllers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import ca.pelvoria.Activities.ActivityHome;
import ca.pelvoria.Activities.ActivityVoipCall;

import org.w3c.dom.Document;

import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;

public class CallManager {

    /**
     * Access number returned by the server in callLocalAccess, after cleaning; dialLocalAccess
     * dials whatever this holds, so it must be set first.
     */
    private static String AccessNo;

    /**
     * One dialog shared by every route; each route dismisses any showing instance before it stores
     * a new one here.
     */
    private static ProgressDialog callDialog;
    /**
     * Activity of the latest doCall; dialogs, intents and retries from tasks still running use
     * whatever activity a newer doCall stored here.
     */
    private static Activity mRequestingActivity;
    private static VoipManager mVoipManager;

    /**
     * Number to place once VoIP permission arrives; cleared at the start of each doCall and by
     * clearPendingCalls, and read by resumeVoipCall.
     */
    private static String voipPermissionDialedNo;
    /**
     * Together with prePermissionDialedNo, the parameters of the last doCall that passed
     * validation, which resumeCall replays after any permission request.
     */
    private static Integer prePermissionCallType;
    private static String prePermissionDialedNo;

    /**
     * Set when callLocalAccess requests the create-contact permission; nothing here resets it, so
     * that request interrupts a call at most once while the class stays loaded.
     */
    static boolean AddContactOffered = false;


    /**
     * When permissions are missing it returns without a message after requesting them, and the
     * call is then placed only if resumeCall is invoked with the stored parameters.
     */
    public static void doCall(final Activity RequestingActivity, String strDialedNo, final Integer CallType) {

        mRequestingActivity = RequestingActivity;
        // Cleared so that a VoIP number from an earlier attempt is not replayed;
        // requiredCallPermissionsAvailable sets it again if VoIP permission is still missing.
        voipPermissionDialedNo = "";

        if (Network.isConnected()) {

            final String mDialedNo = Utils.cleanPhoneNo(strDialedNo);
            // Rejects numbers of 8 or fewer characters and any non-digit, e.g. a cleaned
            // "55512345" (8 digits) fails while "155512345" (9) passes.
            if (mDialedNo.length() <= 8 || !mDialedNo.matches("\\d+")) {
                Utils.showDialog(RequestingActivity, Lang.LOGIN_PHONENO_INVLID);
                return;
            }

            //Store Call parameters for future use in case of permission request
            prePermissionDialedNo = mDialedNo;
            prePermissionCallType = CallType;

            // Saved with one leading "999" removed, e.g. "9995551234567" is recorded as
            // "5551234567", while the number actually routed keeps the prefix.
            UserPref.setLastDialedNo(mDialedNo.replaceFirst("^999", ""));

            // Check if all required permissions are available or not
            if (requiredCallPermissionsAvailable(RequestingActivity))
            {
                // Route choice runs in the background because isVoipReady waits for SIP
                // registration; the thread-pool executor keeps it from queuing behind serial
                // AsyncTasks.
                new AsyncTask<Void, Void, Integer>() {

                    @Override
                    protected void onPreExecute() {
                        callDialog = Utils.showProgress(mRequestingActivity);
                    }

                    @Override
                    protected Integer doInBackground(Void... voids) {
                        // An explicit call type is used as given; otherwise it is calculated
                        if (CallType != null && CallType != 0) {
                            // -1 is reserved for "VoIP requested but not registered" and is
                            // reported in onPostExecute with VOIP_COULDNT_INITIALIZE.
                            if (CallType == UserPref.CALL_TYPE_VOIP && !isVoipReady()) {
                                return -1;
                            }
                            return CallType;
                        }
                        return calculateCallType();
                    }

                    @Override
                    protected void onPostExecute(final Integer mCallType) {
                        // Dismissed first: the call below may show its own progress dialog in callDialog.
                        if (callDialog != null && callDialog.isShowing())
                            callDialog.dismiss();

                        // A 0 from calculateCallType (offline, or VoIP saved but not ready) falls
                        // to default and shows the no-server message.
                        switch (mCallType) {
                            case UserPref.CALL_TYPE_LOCALACCESS:
                                CallManager.callLocalAccess(mDialedNo);
                                break;
                            case UserPref.CALL_TYPE_VOIP:
                                CallManager.initiateVoipCall(mDialedNo);
                                break;
                            case UserPref.CALL_TYPE_CALLBACK:
                                CallManager.requestCallBack(mDialedNo);
                                break;
                            default:
                                if (mCallType == -1) {
                                    Utils.showDialog(mRequestingActivity, Lang.VOIP_COULDNT_INITIALIZE);
                                } else {
                                    Utils.showDialog(mRequestingActivity, Lang.GEN_NOSERVER_CHECKINTERNET);
                                }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }
        else {
            Utils.showDialog(RequestingActivity, Lang.GEN_NOSERVER_CHECKINTERNET);
        }
    }

    /**
     * Permissions depend on the saved call type, not the CallType passed to doCall. When one is
     * missing this starts the request and returns false; callback and any other type need none and
     * return true.
     */
    private static boolean requiredCallPermissionsAvailable(Activity activity) {
        boolean permAvailable = false;

        switch (UserPref.getCallType()) {
            case UserPref.CALL_TYPE_LOCALACCESS:
                permAvailable = AppPermissions.hasPermissions(AppPermissions.PermissionContext.DIALER_CALL_PHONE);
                if (!permAvailable) //Call permission NOT available
                    AppPermissions.getPermission(activity, AppPermissions.PermissionContext.DIALER_CALL_PHONE , "FragmentDialer.checkDevicePermissions");
                break;
            case UserPref.CALL_TYPE_VOIP:
                permAvailable = AppPermissions.hasPermissions(AppPermissions.PermissionContext.DIALER_CALL_VOIP);
                if (!permAvailable) { //VoIP permission NOT available
                    // The VoIP grant resumes through resumeVoipCall(), which places this number.
                    voipPermissionDialedNo = prePermissionDialedNo;
                    AppPermissions.getPermission(activity, AppPermissions.PermissionContext.DIALER_CALL_VOIP , "FragmentDialer.checkDevicePermissions");
                }
                break;
            default: //any other call type requires no device permissions
                permAvailable = true;
                break;
        }
        return permAvailable;
    }

    /**
     * Returns 0 when offline. A saved callback type stays callback. Saved local access switches to
     * VoIP only when Wi-Fi calling is enabled, Wi-Fi is connected and VoIP is ready. Saved VoIP
     * stays VoIP only when ready, otherwise 0; e.g. VoIP saved but not registered gives 0.
     */
    public static int calculateCallType() {
        Logging.logDebug("CallManager.calculateCallType", "Calculating Call Type");
        int mCallType = 0;

        if (Network.isConnected()) {

            int callType = UserPref.getCallType();
            Boolean voipSrvReady = false;

            // When EnablingSipRequired is false, voipSrvReady stays false, so local access is
            // never switched and a saved VoIP type yields 0.
            if (VoipManager.EnablingSipRequired()) {
                voipSrvReady = isVoipReady();
                // When getWifiStrength(4) exceeds 2 and the saved type is not VoIP, readiness is
                // forced false, which keeps a saved local-access call on local access.
                if(Network.getWifiStrength(4) > 2 && callType != UserPref.CALL_TYPE_VOIP) {
                    voipSrvReady = false;
                }
            }
            // The 3 options of mCallType are assigned int values 1, 2 and 3. Zero value means no connection.
            if (callType == UserPref.CALL_TYPE_CALLBACK) {
                mCallType = UserPref.CALL_TYPE_CALLBACK;
            } else if (callType == UserPref.CALL_TYPE_LOCALACCESS) {
                if (!UserPref.getUseWifiCalling() || !Network.isWifiConnected() || !voipSrvReady)
                    mCallType = UserPref.CALL_TYPE_LOCALACCESS;
                else
                    mCallType = UserPref.CALL_TYPE_VOIP;

            } else if (callType == UserPref.CALL_TYPE_VOIP && voipSrvReady) {
                mCallType = UserPref.CALL_TYPE_VOIP;
            }

            Logging.logDebug("CallManager.calculateCallType", "Original CallType: " + callType + "    Calculated CallType: " + mCallType);
        }
        return mCallType;
    }

    /**
     * Returns false at once when SIP is unsupported or VoIP permission is missing. Otherwise it
     * calls WaitForRegistration(6000L) before reading isRegistered, which is why doCall only
     * reaches this from a background task.
     */
    public static Boolean isVoipReady() {

        if (VoipManager.isSipSupported()
                && AppPermissions.hasPermissions(AppPermissions.PermissionContext.DIALER_CALL_VOIP))
        {
            mVoipManager = VoipManager.getInstance();
            mVoipManager.WaitForRegistration(6000L);

            return mVoipManager.isRegistered();
        }
        else {
            return false;
        }
    }

    /**
     * Adds a contact named App.Name for the default access number only when both contact read and
     * create permissions are held and no contact has that number; otherwise it only logs.
     */
    public static void addAccessNoContactIfNotExist() {
        if(AppPermissions.hasPermissions(AppPermissions.PermissionContext.CONTACTS_CONTACT_READ)
            && AppPermissions.hasPermissions(AppPermissions.PermissionContext.DIALER_CREATE_CONTACT))
        {
            Logging.logDebug("CallManager.addAccessNoContactIfNotExist", "READ and WRITE permission on CONTACTS available, Checking existing contact");
            if (ContactManager.getContactByPhoneNo(UserPref.getDefaultAccessNo()) == null) {
                Logging.logDebug("CallManager.addAccessNoContactIfNotExist", "User doesn't have access number stored in contacts, Creating one");
                ContactManager.addContact(App.Name, UserPref.getDefaultAccessNo());
            }
        }
        else {
            Logging.logDebug("CallManager.addAccessNoContactIfNotExist", "READ or WRITE permission on CONTACTS NOT available");
        }
    }

    /**
     * Once an access number is stored, at least one local call has been counted and no offer has
     * been made, a missing create-contact permission is requested and this call is dropped.
     * AddContactOffered stops the next attempt from being interrupted the same way.
     */
    private static void callLocalAccess(final String PhoneNo) {
        if (!UserPref.getDefaultAccessNo().isEmpty() && UserPref.getLocalCallCount() > 0 && !AddContactOffered) {
            if (!AppPermissions.hasPermissions(AppPermissions.PermissionContext.DIALER_CREATE_CONTACT)) {
                AddContactOffered = true;
                AppPermissions.getPermission(mRequestingActivity, AppPermissions.PermissionContext.DIALER_CREATE_CONTACT , "CallManager.callLocalAccess");
                return;
            }
            addAccessNoContactIfNotExist();
        }

        //Start call processing
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                Logging.logDebug("CallManager.callLocalAccess.onPreExecute", "Initiating Call to: " + PhoneNo);

                if (callDialog != null && callDialog.isShowing())
                    callDialog.dismiss();
                FireBase_Analytics.setCall("CallSetup", "LocalAccess", UserPref.CALL_TYPE_LOCALACCESS, PhoneNo, "");
                // Cancelable, so the user can dismiss it while the server request continues in the
                // background.
                callDialog = ProgressDialog.show(mRequestingActivity, "", "Initiating Call...", false, true);
            }

            @Override
            protected String doInBackground(Void... aVoid) {
                try {
                    String response;
                    Logging.logInfo("CallManager.callLocalAccess.doInBackground", "Setting call to: " + PhoneNo);
                    // Registers a direct-dial entry with action "ADD" for PhoneNo; the XML reply
                    // carries the AccessNumber to dial.
                    response = MobileAPI.DirectDialSet(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo(), PhoneNo, "", "ADD");
                    Document xmlDoc = Utils.getXmlDocument(response);

                    // An empty string means the reply had no DirectDial element and is reported as
                    // a failure in onPostExecute.
                    if (xmlDoc != null && xmlDoc.getElementsByTagName("DirectDial").getLength() > 0) {
                        return xmlDoc.getElementsByTagName("AccessNumber").item(0).getTextContent();
                    } else {
                        return "";
                    }
                } catch (Exception e) {
                    callDialog.dismiss();
                    Utils.showDialog(mRequestingActivity, Lang.GEN_NOSERVER_CHECKINTERNET);
                    Logging.logError("CallManager.callLocalAccess.doInBackground", e);
                }
                // Null is returned only after an exception, whose dialog has already been shown,
                // so onPostExecute then does nothing.
                return null;
            }

            @Override
            protected void onPostExecute(final String dialNumber) {
                if (dialNumber != null) {
                    callDialog.dismiss();
                    AccessNo = Utils.cleanPhoneNo(dialNumber);
                    try {
                        // Numbers of 7 or fewer characters are rejected, e.g. "5551234" fails
                        // while "15551234" is dialed.
                        if (!TextUtils.isEmpty(AccessNo) && (AccessNo.length() > 7)) {
                            FireBase_Analytics.setCall("Dial", "LocalAccess", UserPref.CALL_TYPE_LOCALACCESS, PhoneNo, AccessNo);
                            CallManager.dialLocalAccess();
                        } else {
                            Utils.showDialog(mRequestingActivity, Lang.GEN_NOTCONNECTTOSERVER);
                            FireBase_Analytics.setCall("CallFailed", "LocalAccess", 3, PhoneNo, AccessNo);
                        }
                    } catch (Exception e) {
                        Utils.showDialog(mRequestingActivity, Lang.GEN_NOSERVER_CHECKINTERNET);
                        Logging.logError("CallManager.callLocalAccess.onPostExecute", e);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * ACTION_CALL places the call directly and needs the CALL_PHONE permission. Without it the
     * request goes through ActivityHome._instance rather than the requesting activity, and the
     * call is not placed.
     */
    public static void dialLocalAccess() {
        if(AppPermissions.hasPermissions(AppPermissions.PermissionContext.DIALER_CALL_PHONE)) {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + CallManager.AccessNo));
                // Counted before startActivity, so a SecurityException still leaves the count
                // raised; callLocalAccess uses this count to decide when to offer the contact.
                UserPref.addLocalCallCount();
                mRequestingActivity.startActivity(intent);
            }
            catch (SecurityException e)
            {
                Logging.logError("CallManager.dialLocalAccess", e);
            }
        }
        else
            AppPermissions.getPermission(ActivityHome._instance, AppPermissions.PermissionContext.DIALER_CALL_PHONE , "CallManager.dialLocalAccess");
    }

    /**
     * Sends a callback request for PhoneNo. ResultID "0" shows ResultStr as given, any other ID
     * shows it as "Call failed: [...]", and an unparsable reply is treated as ID "-1".
     */
    private static void requestCallBack(final String PhoneNo) {

        new AsyncTask<Void, Void, String[]>() {

            @Override
            protected void onPreExecute() {
                if (callDialog != null && callDialog.isShowing())
                    callDialog.dismiss();
                callDialog = ProgressDialog.show(mRequestingActivity, "", "Requesting Callback...", false, true);
                FireBase_Analytics.setCall("CallSetup", "CallBack", UserPref.CALL_TYPE_CALLBACK, PhoneNo, "");
            }

            @Override
            protected String[] doInBackground(Void... aVoid) {
                try {
                    Document xmlDoc = Utils.getXmlDocument(MobileAPI.CallMeBack(
                            UserPref.getClientId(),
                            UserPref.getClientKey(),
                            UserPref.getLineNo(),
                            UserPref.getRegisteredNo(),
                            PhoneNo));

                    if (xmlDoc != null) {
                        // A reply missing either tag makes item(0) null; the resulting exception
                        // is caught, shows the no-server dialog and returns null.
                        return new String[]{
                                xmlDoc.getElementsByTagName("ResultID").item(0).getTextContent(),
                                xmlDoc.getElementsByTagName("ResultStr").item(0).getTextContent()};
                    }
                    return new String[]{"-1", "Invalid server response"};
                } catch (Exception e) {
                    callDialog.dismiss();
                    Utils.showDialog(mRequestingActivity, Lang.GEN_NOSERVER_CHECKINTERNET);
                    Logging.logError("CallManager.requestCallBack.doInBackground", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String[] result) {
                if (result != null) {
                    callDialog.dismiss();
                    try {
                        if (result[0].equals("0")) {
                            Utils.showDialog(mRequestingActivity, result[1]);
                            FireBase_Analytics.setCall("Dial", "CallBack", UserPref.CALL_TYPE_CALLBACK, PhoneNo, result[1]);
                        } else {
                            Utils.showDialog(mRequestingActivity, "Call failed: [" + result[1] + "]");
                            FireBase_Analytics.setCall("CallFailed", "CallBack", UserPref.CALL_TYPE_CALLBACK, PhoneNo, result[1]);
                        }
                    } catch (Exception e) {
                        Logging.logError("CallManager.requestCallBack.onPostExecute", e);
                        Utils.showDialog(mRequestingActivity, Lang.GEN_NOSERVER_CHECKINTERNET);
                    }
                }
            }
        }.execute();
    }

    /**
     * Opens ActivityVoipCall with action "CallOut" and the number in the "PhoneNo" extra; without
     * VoIP permission it stores the number for resumeVoipCall and requests the permission.
     */
    private static void initiateVoipCall(String PhoneNo) {
        Logging.logInfo("CallManager.initiateVoipCall", "Initiating VoIP call for:" + PhoneNo);
        if(AppPermissions.hasPermissions(AppPermissions.PermissionContext.DIALER_CALL_VOIP)) {
            FireBase_Analytics.setCall("CallSetup","VoIP",UserPref.CALL_TYPE_VOIP,PhoneNo, "");
            Intent intent = new Intent(mRequestingActivity, ActivityVoipCall.class);
            intent.setAction("CallOut");
            intent.putExtra("PhoneNo", PhoneNo);

            if (callDialog != null && callDialog.isShowing())
                callDialog.dismiss();
            mRequestingActivity.startActivity(intent);
        }
        else {
            voipPermissionDialedNo = PhoneNo;
            AppPermissions.getPermission(ActivityHome._instance, AppPermissions.PermissionContext.DIALER_CALL_VOIP , "CallManager.initiateVoipCall");
        }
    }

    /**
     * Does nothing unless a VoIP number is pending; it reuses the stored activity and forces the
     * VoIP call type.
     */
    public static void resumeVoipCall() {
        Logging.logInfo("CallManager.resumeVoipCall", "Resume VoIP call request received");
        // Placed through doCall, which waits off the UI thread for the registration that the grant starts.
        if (!TextUtils.isEmpty(voipPermissionDialedNo))
            doCall(mRequestingActivity, voipPermissionDialedNo, UserPref.CALL_TYPE_VOIP);
    }

    /**
     * Replays the stored type as given, so a null or 0 type makes doCall calculate the route
     * again.
     */
    public static void resumeCall(Activity activity) {
        Logging.logInfo("CallManager.resumeCall", "Resume call request received");
        if ( !TextUtils.isEmpty(prePermissionDialedNo) )
            doCall(activity, prePermissionDialedNo, prePermissionCallType);
    }

    /**
     * The empty pending numbers alone stop resumeCall and resumeVoipCall from replaying anything;
     * the 0 type would make a later replay recalculate the route.
     */
    public static void clearPendingCalls(){
        voipPermissionDialedNo = "";
        prePermissionDialedNo = "";
        prePermissionCallType = 0;
    }
}
