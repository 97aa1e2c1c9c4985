package evviVel.Objects;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.pelvoria.Activities.ActivityVoipCall;

import java.util.ArrayList;

import evviVel.Controllers.CallManager;
import evviVel.Controllers.ContactManager;
import evviVel.Controllers.PageManager;
import evviVel.Controllers.VoipManager;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

/**
 * Manages permissions requested by running application
 */
public class AppPermissions {

    /**
     * Status of permission as requested by application using any functions
     */
    public enum Status {
        /**
         * NEVER_REQUESTED is decided from the stored request count, not from the system.
         */
        NEVER_REQUESTED,
        GRANTED,
        DENIED,
        DENIED_PERMANENT,
    }

    /**
     * Status of permission after application requests it using any functions
     * This status is returned so as to know what to do in case permission is already granted.
     */
    public enum PermissionState {
        ALREADY_EXISTS,
        REQUESTED,
        REQUESTED_WITH_REASON,
        DENIED_REQUIREMENT_SHOWN,
        UNKNOWN,
    }

    /**
     * Permission Context ids are sent as request-code to the permission popup window.
     */
    public enum PermissionContext {
        LOGIN_READ_NUMBER(1),
        DIALER_CALL_PHONE(2),
        DIALER_CREATE_CONTACT(3),
        DIALER_CALL_VOIP(4),
        CONTACTS_CONTACT_READ(5),
        CONTACT_PICKER_READ(6),
        INVITE_CONTACT_READ(7)
        ;
        int value;
        /**
         * This value is the request code passed to the system dialog and is mapped back in
         * GetPermission, so each value must stay unique.
         */
        private PermissionContext(int value) { this.value = value; }

        /**
         * to get the PermissionContext from the request code sent to the permission popup
         * @param contextValue request code sent
         * @return corresponding PermissionContext enum value
         */
        public static PermissionContext GetPermission(int contextValue) {
            for (PermissionContext e : values())
                if (e.value == contextValue)
                    return e;
            // An unknown code returns null. A switch over that result throws NullPointerException.
            return null;
        }
    }

    /**
     * static reasons for asking a permission from user
     */
    static String REASON_READ_PHONE_NO = "For your convenience, " + App.Name + " can try to autofill your phone number from your SIM.\nIt will need you to allow permission for reading your Phone Number/State.";
    /**
     * This text is built once, when the class loads, so a later change to the default access
     * number is not shown.
     */
    static String REASON_CALL_PHONE = App.Name +" dials an Access Number (e.g. "+ UserPref.getDefaultAccessNo() +") to connect with our servers which in turn connect your call to desired destination number.\n\nWe need your permission to dial  from your phone.";
    static String REASON_USE_VOIP = "To make a VOIP call over Internet, we use your Internet connection, your device's VoIP capabilities" +
            " and your Microphone to transmit your voice.\n\nWe need your permission to use this functionality of your phone.";
    static String REASON_CREATE_CONTACT = App.Name + " dials an Access Number to connect with our servers enroute to your destination.\n\nWe can save this number in your contacts to identify these calls in your call log.\n\nPlease allow us to create contact in your device";
    static String REASON_CONTACTS_READ = "We need to read your contacts from your phone device to allow one-touch dialing.\n\nPlease provide permission to access your contacts.";
    static String REASON_CONTACTS_ACCESS = "We need to read your contacts from your phone device in order to complete this operation.\n\nPlease provide permission to access your contacts.";

    /**
     * static reasons for asking a permission from user once multiple attempts have failed
     */
    static String REQUIRED_CALL_PHONE = App.Name +" dials an Access Number to connect with our servers as per your selected Call Method.\n" +
            "We cannot make this call without permission to Make Phone Calls." +
            "\n\nPlease allow 'Make Phone Calls' permission from your app settings.";
    static String REQUIRED_USE_VOIP = "To make a call using VoIP over Internet, we need your permission to use your device's VoIP capabilities (SIP) as well as use your Microphone to transmit your audio during the call." +
            "\nWe cannot complete your request without these permission(s).\n\nPlease allow these permission(s) form your app settings.";
    static String REQUIRED_CONTACTS_READ = "To display a list of your contacts and/or to allow you to call numbers of your contacts, we need your permission for reading your device contacts." +
            "\n\nPlease enable permission(s) to read contacts from your app settings";
    static String REQUIRED_CONTACTS_ACCESS = "To complete your request we must be able to read your contacts from your phone device." +
            "\n\nPlease enable permission to access your contacts from App Settings.";

    /**
     * Checks if running application has permission for given access
     * @param permission name of permission to check
     * @return true or false
     */
    private static boolean hasPermission(String permission) {
        return (ContextCompat.checkSelfPermission(App.context, permission) == PackageManager.PERMISSION_GRANTED);
    }
    private static boolean hasPermissions(String[] permissions) {
        // A null or empty array counts as not granted, so a context with no permissions is never
        // reported as granted.
        if (permissions != null && permissions.length >= 1) {
            for (String p : permissions) if (!hasPermission(p)) return false;
            return true;
        }
        return false;
    }
    public static boolean hasPermissions(PermissionContext contextId) {
        return hasPermissions(AppPermissions.getRequiredPermissions(contextId));
    }

    /**
     * Checks if given permission is granted, never requested, requested before or permanently denied
     * @param activity activity from which this function is being called (if reasoning is to be shown)
     * @param permission name of permission to check
     * @return one of the value from enum Status
     */
    public static Status checkPermissionStatus(Activity activity, String permission) {
        if (hasPermission(permission)) return Status.GRANTED;
        else {
            int perRequestCount = UserPref.getPermissionRequestCount(permission);
            // DENIED needs both a system rationale and fewer than 3 stored requests. From the
            // third request on, or when the system stops offering a rationale, the status becomes
            // DENIED_PERMANENT.
            if (perRequestCount == 0) return Status.NEVER_REQUESTED;
            else if (shouldShowPermissionReason(activity, permission) && perRequestCount < 3) return Status.DENIED;
            else return Status.DENIED_PERMANENT;
        }
    }

    /**
     * For each permission given, same operation as above is performed and based on result return
     * most critical status for all permissions (e.g. if one permission in all is denied permanently,
     * function will return Status.DENIED_PERMANENT even if others are Granted or NeverRequested
     *
     * @param activity activity from which this function is being called (if reasoning is to be shown)
     * @param permissions list of permission(s) to check
     * @return one of the value from enum Status
     */
    public static Status checkPermissionStatus(Activity activity, String[] permissions) {
        // Each permission is checked once, then the checks run from most to least severe. For
        // example, GRANTED with DENIED gives DENIED.
        ArrayList<Status> statuses = new ArrayList<Status>();
        for (String p : permissions) {
            statuses.add(checkPermissionStatus(activity, p));
        }
        for (Status st : statuses) {
            if (st == Status.DENIED_PERMANENT) return st; //we cannot move on without permanent denied
        }
        for (Status st : statuses) {
            if (st == Status.DENIED) return st; //we cannot move on without denied
        }
        for (Status st : statuses) {
            if (st == Status.NEVER_REQUESTED) return st; //we cannot move on without never requested
        }
        return Status.GRANTED; //if all are passed, it means all are granted.
    }

    /**
     * Calls native system method to check if reasoning is required or not for given permission
     * @param activity activity from which this function is being called (if reasoning is to be shown)
     * @param permission name of permission to check
     * @return true means we must show reasoning why we need this permission, false means no reasoning need to be shown
     */
    public static boolean shouldShowPermissionReason(Activity activity, String permission) {
        // With no activity, the rationale is treated as not needed. A denied permission then
        // counts as DENIED_PERMANENT.
        if (activity != null) return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        return false;
    }

    /**
     * Checks if permission reasons should be shown or not on all given permissions, the function assumes all are permission to show reasoning
     * and if one asks NOT to show reasoning, we return false immediately.
     * @param activity activity from which this function is being called (if reasoning is to be shown)
     * @param permissions permission(s) to check
     * @return <font color=red>True</font> if reasoning should be shown for all permissions, <font color=red>False</font> OTHERWISE
     */
    private static boolean needPermissionReasoning(Activity activity, String[] permissions) {
        if (activity != null && permissions != null && permissions.length >= 1) {
            for (String p : permissions) {
                if (!shouldShowPermissionReason(activity, p)) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Requests permission against one given permission, this function should be used to request one permission (e.g. Auto Calling)
     * @param activity activity from which this function is being called (if reasoning is to be shown)
     * @param permission permission to ask
     * @param requestCodeResult the request code to allow identifying permission after result is processed
     */
    public static void requestPermission(Activity activity, String permission, int requestCodeResult) {
        if (activity != null && !hasPermission(permission)) requestPermissions(activity, new String[] {permission}, requestCodeResult);
    }

    /**
     * Actually calls the system method to request permission(s) from user
     * @param activity activity from which this function is being called (if reasoning is to be shown)
     * @param permissions permission(s) to request
     * @param requestCodeResult request code to allow identifying permissions after result is processed
     */
    private static void requestPermissions(Activity activity, String[] permissions, int requestCodeResult) {
        Logging.logDebug("AppPermissions.requestPermissions", "Requesting permission(s): " + TextUtils.join(", ", permissions));
        ActivityCompat.requestPermissions(activity, permissions, requestCodeResult);
        // The counters go up when the request is sent, not when the user answers, so the 3-request
        // limit counts prompts shown.
        for (String p : permissions) UserPref.addPermissionRequestCount(p);
    }

    /**
     * A comprehensive method to check if given permission(s) are already given or needs asking from user, also if needed then automatically
     * asks the user for permission with or without reasoning. Finally it returns current status of permission. Mostly almost all places call this method.
     * @param activity activity from which this function is being called (if reasoning is to be shown)
     * @param contextId permission(s) context id that derives it from enum PermissionContext
     * @param sourceClass reason or name of class from which permission is being requested (helpful in logging)
     * @return PermissionState.ALREADY_EXISTS means already granted, PermissionState.REQUESTED means requested, PermissionState.REQUESTED_WITH_REASON means requested with reason, PermissionState.DENIED_REQUIREMENT_SHOWN means should be already denied
     */
    public static PermissionState getPermission(final Activity activity, PermissionContext contextId, String sourceClass) {
        //get related manifest permissionName to be checked or asked for
        String[] permissionNames = AppPermissions.getRequiredPermissions(contextId);

        String sourceClassText = (sourceClass != null && !sourceClass.isEmpty() ? "[" + sourceClass + "]" : "");
        if (hasPermissions(permissionNames)) {
            //permission already available
            Logging.logDebug("AppPermissions.getPermission " + sourceClassText, "Permission(s): " + TextUtils.join(", ", permissionNames) + " already available");
            return PermissionState.ALREADY_EXISTS;
        } else {
            //permission not available
            Logging.logDebug("AppPermissions.getPermission " + sourceClassText, "Permission(s): " + TextUtils.join(", ", permissionNames) + " requested");
            String title = Lang.GEN_PERMISSION_REQUIRED;
            // Title and reason always need values here. The requirement message can stay empty,
            // and in that case no settings dialog is shown.
            Boolean showReasoning = false;
            String reason = "";
            String requiredMessage = "";
            DialogInterface.OnClickListener cancelAction = null;
            switch (contextId) {
                case LOGIN_READ_NUMBER:
                    reason = REASON_READ_PHONE_NO;
                    break;
                case DIALER_CREATE_CONTACT:
                    reason = REASON_CREATE_CONTACT;
                    cancelAction = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing the dialog counts as one more request for WRITE_CONTACTS,
                            // so repeated dismissals move the status towards DENIED_PERMANENT. The
                            // call then resumes without the contact.
                            UserPref.addPermissionRequestCount(Manifest.permission.WRITE_CONTACTS);
                            CallManager.resumeCall(activity);
                        }
                    };
                    break;
                case CONTACTS_CONTACT_READ:
                    reason = REASON_CONTACTS_READ;
                    requiredMessage = REQUIRED_CONTACTS_READ;
                    break;
                case INVITE_CONTACT_READ:
                case CONTACT_PICKER_READ:
                    reason = REASON_CONTACTS_ACCESS;
                    requiredMessage = REQUIRED_CONTACTS_ACCESS;
                    break;
                case DIALER_CALL_PHONE:
                    reason = REASON_CALL_PHONE;
                    requiredMessage = REQUIRED_CALL_PHONE;
                    break;
                case DIALER_CALL_VOIP:
                    reason = REASON_USE_VOIP;
                    requiredMessage = REQUIRED_USE_VOIP;
                    break;
            }
            AppPermissions.Status permissionStatus = AppPermissions.checkPermissionStatus(activity, permissionNames);
            // A GRANTED status should not reach this point, because hasPermissions already
            // returned. It falls to UNKNOWN.
            switch(permissionStatus) {
                case NEVER_REQUESTED:
                    //not asked yet, let's proceed to ask
                    requestPermissions(activity, permissionNames, contextId.value);
                    return AppPermissions.PermissionState.REQUESTED;
                case DENIED:
                    //was denied, try to get prompt back by showing reason
                    showPermissionReasoning(activity, sourceClassText, permissionNames, contextId, title, reason, cancelAction);
                    return AppPermissions.PermissionState.REQUESTED_WITH_REASON;
                case DENIED_PERMANENT:
                    //user denied permanently, so don't ask him and advise to change settings
                    if (requiredMessage != null && !requiredMessage.isEmpty()) showPermissionRequirement(activity, sourceClassText, permissionNames, title, requiredMessage);
                    return AppPermissions.PermissionState.DENIED_REQUIREMENT_SHOWN;
                default:
                    break;
            }
            return PermissionState.UNKNOWN;
        }
    }

    private static void showPermissionReasoning(final Activity activity, String sourceClassText, final String[] permissionNames, final PermissionContext contextId, String title, String reason, DialogInterface.OnClickListener cancelAction) {
        Logging.logDebug("AppPermissions.getPermission " + sourceClassText, "Permission(s): " + TextUtils.join(", ", permissionNames) + " require reasoning, showing dialog");
        Utils.showDialog(activity, title, reason, Lang.GEN_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logging.logDebug("AppPermissions.requestPermission.Dialog", "User agreed to permit access to: " + TextUtils.join(", ", permissionNames));
                requestPermissions(activity, permissionNames, contextId.value);
            }
        }, Lang.GEN_DISMISS, cancelAction, 0, "", null);
    }

    private static void showPermissionRequirement(final Activity activity, String sourceClassText, final String[] permissionNames, String title, String requiredMessage) {
        Logging.logDebug("AppPermissions.showPermissionRequirement " + sourceClassText, "Advising user to enable Permission(s): " + TextUtils.join(", ", permissionNames) + " from settings");
        Utils.showDialog(activity, title, requiredMessage, Lang.GEN_SETTINGS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logging.logDebug("AppPermissions.showPermissionRequirement.Dialog", "User clicked to add access to: " + TextUtils.join(", ", permissionNames) + " from settings");
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", App.PackageName, null));
                activity.startActivity(intent);
            }
        }, Lang.GEN_DISMISS, null, 0, null, null);
    }

    public static String[] getRequiredPermissions(PermissionContext context) {
        switch (context) {
            // READ_PHONE_NUMBERS exists only from API 26. Older versions ask for READ_PHONE_STATE.
            case LOGIN_READ_NUMBER: String[] perReadPhoneNo = {Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE}; return perReadPhoneNo;
            case DIALER_CALL_PHONE: String[] perCallPhone = {Manifest.permission.CALL_PHONE}; return perCallPhone;
            case DIALER_CALL_VOIP: String[] perUseVoip = {Manifest.permission.INTERNET, Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO}; return perUseVoip;
            case DIALER_CREATE_CONTACT: String[] perCreateContact = {Manifest.permission.WRITE_CONTACTS}; return perCreateContact;
            case CONTACT_PICKER_READ:case INVITE_CONTACT_READ: case CONTACTS_CONTACT_READ: String[] perReadContact = {Manifest.permission.READ_CONTACTS}; return perReadContact;
        }
        // Every enum value is handled above, so null is returned only for a value added later
        // without a case here.
        return null;
    }

    public static void processPermissionsResult(Activity activity, int requestCode, String[] permission, int[] grantResults) {
        Logging.logDebug("AppPermission.processPermissionsResult:" + activity.getClass().getSimpleName(), grantResults.length + " permission(s) result Received");
        // Runs once per permission in the result; the VoIP follow-up covers all of its
        // permissions, so it runs once and ends the loop.
        for (int ng = 0; ng < grantResults.length; ng++) {
            boolean granted = grantResults[ng] == PackageManager.PERMISSION_GRANTED;
            String permissionName = permission[ng];
            Logging.logDebug("AppPermission.processPermissionsResult:" + activity.getClass().getSimpleName() ,"Permission for '" + permissionName + "' " + (granted ? "Granted" : "Denied") + ". RequestCode:" + requestCode);
            switch (AppPermissions.PermissionContext.GetPermission(requestCode)) {
                case DIALER_CREATE_CONTACT:
                    if (granted) CallManager.addAccessNoContactIfNotExist();
                    CallManager.resumeCall(activity);
                    break;
                case CONTACTS_CONTACT_READ:
                    if (granted) {
                        ContactManager.SyncInBackground();
                        PageManager.setPageAfterMs(PageManager.PAGE.CONTACTS, 100);
                    }
                    break;
                case INVITE_CONTACT_READ:
                    if (granted) {
                        ContactManager.SyncInBackground();
                        PageManager.setPageAfterMs(PageManager.PAGE.INVITE_FRIENDS, 100);
                    }
                    break;
                case DIALER_CALL_PHONE:
                    if (granted) {
                        CallManager.resumeCall(activity);
                    }
                    break;
                case DIALER_CALL_VOIP:
                    // Every VoIP permission is checked again, because a single granted entry does
                    // not mean the others are granted.
                    if (granted && hasPermissions(PermissionContext.DIALER_CALL_VOIP)) {
                        VoipManager.getInstance().sipPermissionResponse(true);
                        CallManager.resumeVoipCall();
                    }
                    else {
                        CallManager.clearPendingCalls(); //empty pending calls
                        // The settings dialog appears only after more than one request for this
                        // permission. The first denial only clears the pending calls.
                        if (UserPref.getPermissionRequestCount(permissionName) > 1) {
                            showPermissionRequirement(activity,"AppPermissions.processPermissionsResult:" + activity.getClass().getSimpleName(), getRequiredPermissions(PermissionContext.DIALER_CALL_VOIP), Lang.GEN_PERMISSION_REQUIRED, REQUIRED_USE_VOIP);
                            ActivityVoipCall.FinishActivity();
                        }
                    }
                        return;
            }
        }
    }
}
