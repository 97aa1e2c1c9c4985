/*
 * Drives app start-up. Init loads languages, user preferences and app settings in that order, and
 * it must precede setApplicationEnvironment, which reads UserPref. setApplicationEnvironment logs
 * in with the stored credentials, refreshes line details from the server into UserPref, requests
 * an access number when none is stored, and settles the call type, reporting progress through the
 * caller's Handler, which is kept in a static field for showProgress. updateLineInformation and
 * setDefaultAccessNo each call one MobileAPI method, parse the XML reply and copy fields into
 * UserPref, logging any exception instead of throwing it.
 */
package evviVel.Process;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.w3c.dom.Document;

import evviVel.Controllers.ContactManager;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.VoipManager;
import evviVel.Objects.AppPermissions;
import evviVel.Objects.GlobalValues;
import evviVel.Objects.Login;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

public class Startup {
//region ..........Variables..........
private static Handler progHandler;
//endregion

//region ..........Initialize app..........
public static void Init(Context context) {
    Logging.logDebug("Startup.Init", "Initializing Languages");
    // UserPref.Init has to run before any UserPref getter, since it creates the static preference
    // fields they read.
    Lang.Init(context);

    Logging.logDebug("Startup.Init", "Initializing User Preferences");
    UserPref.Init();

    Logging.logDebug("Startup.Init", "Initializing App Settings");
    AppSettings.Init();
}
//endregion

//region ..........Set App Environment..........
public static Integer setApplicationEnvironment(Handler handler) {
    // Kept statically so showProgress can reach the caller's handler; a null handler silently
    // disables progress messages.
    progHandler = handler;
    showProgress(Lang.START_LOGGING_IN);
    Login login = new Login(UserPref.getUserName(), UserPref.getUserPwd(), UserPref.getRegisteredNo());
    // Return codes: 1 on success; -2 when login returns -1 or the line update fails; -1 for any
    // other login result.
    if (login.ResultId == 1) {
        showProgress(Lang.START_USER_SETTING);
        if (updateLineInformation()) {
            // Update default no if required
            if (UserPref.getDefaultAccessNo().isEmpty()) {
                // Requested only when no number is stored; setDefaultAccessNo can still leave it
                // empty when the server reply lacks the matching speed dial entry.
                showProgress(Lang.START_ACCESS_NO);
                setDefaultAccessNo();
            }

            // We do not have a default access no, set call type to SIP or callback
            if (UserPref.getDefaultAccessNo().isEmpty() && UserPref.getCallType() == UserPref.CALL_TYPE_LOCALACCESS) {
                // The number is re-read after the attempt above, and the server may already have
                // set the call type during the line update, so the switch happens only when both
                // checks still hold, preferring VoIP when SIP is supported.
                if (VoipManager.isSipSupported())
                    UserPref.setCallType(UserPref.CALL_TYPE_VOIP);
                else
                    UserPref.setCallType(UserPref.CALL_TYPE_CALLBACK);
            }

            // Return success
            return 1;
        } else {
            // Something went wrong
            return -2;
        }
    } else if (login.ResultId == -1) {
        // A login result of -1 maps to the same -2 code as a failed line update.
        return -2;
    }
    // Login failed
    return -1;
}
//endregion

//region ..........Application Startup..........
public static void applicationStartup(Activity activity) {
    Logging.logDebug("Startup.applicationStartup", "Checking permissions and starting background operations");

    // If we have contact permission, sync contacts in background thread
    if (AppPermissions.hasPermissions(AppPermissions.PermissionContext.CONTACTS_CONTACT_READ)) {
        ContactManager.SyncInBackground();
    }

    // Check if we have access to start up SIP Manager
    if (VoipManager.EnablingSipRequired()) {
        // If we have permission to make calls, get SIP manager
        if (AppPermissions.hasPermissions(AppPermissions.PermissionContext.DIALER_CALL_VOIP)) {
            // Called for its side effect of creating the SIP manager; the returned instance is
            // discarded.
            VoipManager.getInstance();
        }
    }

}
//endregion

//region ..........Line Info / Access No..........
public static Boolean updateLineInformation() {
    Boolean success = false;
    try {
        // Sends the stored client id, key, line number and device token, along with the device
        // owner name.
        String xmlString = MobileAPI.LineInfoGet(
                UserPref.getClientId(),
                UserPref.getClientKey(),
                UserPref.getLineNo(),
                UserPref.getGcmDeviceToken(),
                Utils.getDeviceOwnerName()
        );
        Document xmlDoc = Utils.getXmlDocument(xmlString);
        Logging.logDebug("Startup.updateLineInformation", "Server Response: " + xmlString);
        if (xmlDoc != null) {
            // A DID element marks a usable reply; each other tag is then read with item(0), so a
            // missing tag throws, the catch below logs it, settings already written stay written,
            // and success remains false.
            if (xmlDoc.getElementsByTagName("DID").getLength() > 0) {
                UserPref.setLineNo(xmlDoc.getElementsByTagName("LineNo").item(0).getTextContent());
                UserPref.setLineBalance(xmlDoc.getElementsByTagName("Balance").item(0).getTextContent());
                UserPref.setAnnounceMin(Boolean.parseBoolean(xmlDoc.getElementsByTagName("PlayMinutes").item(0).getTextContent()));
                UserPref.setAnnounceBal(Boolean.parseBoolean(xmlDoc.getElementsByTagName("PlayBalance").item(0).getTextContent()));
                UserPref.setCallType(xmlDoc.getElementsByTagName("CallTypeId").item(0).getTextContent());
                UserPref.setUseWifiCalling(Boolean.parseBoolean(xmlDoc.getElementsByTagName("UseWifiEnabled").item(0).getTextContent()));
                UserPref.setMinPayment(xmlDoc.getElementsByTagName("MinPayment").item(0).getTextContent());
                UserPref.setMaxPayment(xmlDoc.getElementsByTagName("MaxPayment").item(0).getTextContent());
                // Set only after all preferences above are written, so GlobalValues mirrors the
                // stored call type.
                GlobalValues.LINE_INFO_UPDATE_TIME = System.currentTimeMillis();
                GlobalValues.SERVER_CALL_TYPE = UserPref.getCallType();
                success = true;
            }
        }
    } catch (Exception ex) {
        Logging.logError("Startup.updateLineInformation", ex);
    }
    return success;
}

public static void setDefaultAccessNo() {
    try {
        // Passes the registered number twice, speed dial "99" and action "ADD"; the reply is
        // checked below against the same "99".
        String xmlString = MobileAPI.DirectDialSet(
                UserPref.getClientId(),
                UserPref.getClientKey(),
                UserPref.getLineNo(),
                UserPref.getRegisteredNo(),
                UserPref.getRegisteredNo(),
                "99",
                "ADD"
        );
        Document xmlDoc = Utils.getXmlDocument(xmlString);
        Logging.logDebug("Startup.setDefaultAccessNo", "Server Response: " + xmlString);
        if (xmlDoc != null) {
            if (xmlDoc.getElementsByTagName("DirectDial").getLength() > 0) {
                // The access number is stored only when the first SpeedDialNo in the reply matches
                // "99"; otherwise the preference stays unchanged.
                if (xmlDoc.getElementsByTagName("SpeedDialNo").item(0).getTextContent().equals("99")) {
                    UserPref.setDefaultAccessNo(
                            xmlDoc.getElementsByTagName("AccessNumber").item(0).getTextContent());
                }
            }
        }
    } catch (Exception ex) {
        // Failures are only logged; the caller finds out by re-reading getDefaultAccessNo.
        Logging.logError("Startup.setDefaultAccessNo", ex);
    }
}
//endregion

//region ..........Show Progress..........
private static void showProgress(String value) {
    // Each message carries the text under the "Progress" key of its data bundle, and nothing is
    // sent when no handler was set.
    if (progHandler != null) {
        Bundle bundle = new Bundle();
        bundle.putString("Progress", value);
        Message msg = new Message();
        msg.setData(bundle);
        progHandler.sendMessage(msg);
    }
}
//endregion
}
