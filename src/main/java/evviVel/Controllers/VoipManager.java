/*
 * Keeps one process-wide SIP voice-over-IP session for the app. getInstance creates the single
 * VoipManager and runs Initialize, which checks device support and permission, makes sure
 * credentials exist, then builds and opens a SipProfile and re-sends an interrupted registration.
 * Missing or aged credentials are fetched by the updateSipCredentials task, whose onPostExecute
 * calls Initialize again or reloads the profile when the values changed. mSipManager, mSipProfile,
 * registrationRequested and the background counters are shared by the instance methods, the
 * registration listener and that task. Callers can wait with WaitForRegistration, then place calls
 * with startAudioCall or take incoming ones with receiveAudioCall.
 */
package evviVel.Controllers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.AsyncTask;

import ca.pelvoria.Activities.ActivityHome;
import ca.pelvoria.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;

/**
 * Singleton: the constructor is private, so instances come only from getInstance.
 */
public class VoipManager {
    //region Attributes
    private SipManager mSipManager = null;
    /**
     * Null until buildSipProfile succeeds, and null again after unloadVoip. Most methods below
     * read its URI string to query mSipManager.
     */
    private SipProfile mSipProfile = null;
    /**
     * Status history with the newest entry at index 0. Each entry is prefixed with the time from
     * tFormat. Written from the main thread and from background tasks, so it is synchronized.
     */
    public List<String> statusLog = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Prefix for statusLog entries, so a status logged at 14:05:09 is stored as "14:05:09 "
     * followed by the message. It is used only inside the synchronized logStatus.
     */
    SimpleDateFormat tFormat = new SimpleDateFormat("HH:mm:ss ");
    /**
     * Set by onRegistering and cleared when registration completes or fails. While it is true,
     * Register sends no further request.
     */
    private boolean registrationRequested = false;
    //endregion

    //region Initializations
    private static VoipManager _instance;
    /**
     * Latest message passed to logStatus, starting as "Not initialized".
     */
    public String VoipStatus = "Not initialized";
    /**
     * Number of running credential tasks: onPreExecute increments it, onPostExecute decrements it,
     * and isInitializing reports whether it is above zero.
     */
    int backgroundProcesses = 0;
    /**
     * True while a credential task runs. hasSipCredentials checks it to avoid a second fetch, and
     * getInstance checks it to avoid re-initializing mid-fetch.
     */
    boolean workingInBackground = false;

    private VoipManager() {
    }

    /**
     * Each failing check ends the chain, and later steps resume from callbacks:
     * sipPermissionResponse after the permission prompt, and onPostExecute after credentials
     * arrive. Repeated calls reuse an existing manager and an already opened profile.
     */
    private void Initialize() {
        if (isSipSupported()) {
            logInfo("Initialize", "Sip API supported on device", true);

            if (!isSipPermitted()) {
                requestSipPermission();
            } else {
                logInfo("Initialize", "Permission to use VoIP is available", true);

                if (hasSipCredentials()) {
                    if (mSipManager == null) {
                        // Created once and kept across later Initialize and unloadVoip calls.
                        mSipManager = SipManager.newInstance(App.context);
                        logInfo("Initialize", "SipManager instantiated!", true);
                    }
                    if (mSipManager != null) {
                        // Opens the profile if needed, which can block for up to about three
                        // seconds inside openSipProfile.
                        if (hasOpenedProfile(true)) {
                            logInfo("Initialize", "VoIP Manager initialized...!", true);
                            // The interrupted request is sent again, so Register must not take it
                            // for one still pending.
                            if (registrationRequested && !isRegistered()) {
                                registrationRequested = false;
                                Register();
                            }
                        } else
                            logInfo("Initialize", "VoIP profile not opened", true);
                    }
                }
            }
        } else logInfo("Initialize", "Sip API is not supported on this device", true);
    }

    public static VoipManager getInstance() {
        return getInstance(true);
    }

    /**
     * With initialize false, it only creates the object. Otherwise an existing instance is
     * re-initialized whenever no credential fetch runs and VoIP is not ready, so repeated
     * getInstance() calls keep retrying setup.
     */
    public static VoipManager getInstance(boolean initialize) {
        if (_instance == null) {
            Logging.logDebug("VoipManager.getInstance", "Instantiating VoIP Manager");
            _instance = new VoipManager();
            if (initialize)
                _instance.Initialize();
        } else if (initialize && !_instance.workingInBackground && !_instance.isVoipReady(false)) {
            _instance.Initialize();
        }
        return _instance;
    }
    //endregion

    //region Logs
    private void logInfo(String tag, String message, boolean log) {
        logStatus(message);
        if (log) Logging.logInfo("VoipManager." + tag, message);
    }

    private void logError(String tag, String message, Exception ex) {
        logStatus(message);
        Logging.logError("VoipManager." + tag, ex);
    }

    /**
     * Inserting at index 0 keeps statusLog newest first.
     */
    private synchronized void logStatus(String message) {
        VoipStatus = message;
        statusLog.add(0, tFormat.format(new Date()) + message);
    }
    //endregion

    //region Permissions
    public static boolean isSipSupported() {
        // Both the VoIP check and the SIP API check must pass.
        return (SipManager.isVoipSupported(App.context) && SipManager.isApiSupported(App.context));
    }

    public static boolean isSipPermitted() {
        return AppPermissions.hasPermissions(AppPermissions.PermissionContext.DIALER_CALL_VOIP);
    }

    /**
     * The permission prompt needs the home activity, so without its instance the request is only
     * logged, and setup waits until a later Initialize.
     */
    private void requestSipPermission() {
        if (ActivityHome._instance != null) {
            logInfo("requestSipPermission", "Requesting permission to use VoIP ", true);
            AppPermissions.getPermission(ActivityHome._instance, AppPermissions.PermissionContext.DIALER_CALL_VOIP, "VoipManager.requestSipPermission");
        } else {
            logInfo("requestSipPermission", "Permission to use VoIP unavailable, cannot request it in background mode", true);
        }
    }

    /**
     * Restarts setup only if the permission is actually held, not merely reported as granted.
     */
    public void sipPermissionResponse(boolean granted) {
        if (granted && isSipPermitted())
            Initialize();
    }
    //endregion

    //region SipProfile

    //Check and fetches SipCredentials from Profile, if not found fetches from server
    public boolean hasSipCredentials() {
        // Any empty value counts as missing: a fresh fetch starts unless one is already running,
        // and false stops Initialize until onPostExecute calls it again.
        if (UserPref.getSipUser().isEmpty() || UserPref.getSipPwd().isEmpty() || UserPref.getSipProxy().isEmpty()) {
            if (!_instance.workingInBackground) {
                logInfo("hasSipCredentials", "VoIP credentials unavailable, requesting from server ", true);
                new updateSipCredentials(true).execute();
            } else logInfo("hasSipCredentials", "VoIP credentials unavailable, server request already in process", true);
            return false;
        } else if (UserPref.getSipUpdateMins() >= 1440L){
            if (!_instance.workingInBackground){
                logInfo("hasSipCredentials", "VoIP credentials stale, renewing", true);
                new updateSipCredentials(false).execute();
            }
        }
        return true;
    }

    /**
     * Unregisters, closes the profile if it is open and drops mSipProfile, so the next
     * openSipProfile builds a new one from the stored credentials; mSipManager is kept.
     */
    public void unloadVoip() {
        if (mSipManager != null && mSipProfile != null) {
            try {
                unRegister();
                if (mSipManager.isOpened(mSipProfile.getUriString())) {
                    mSipManager.close(mSipProfile.getUriString());
                    logInfo("unloadVoip", "Requested to close profile", true);
                }else logInfo("unloadVoip", "VoIP profile wasn't open", true);
                // Reached only if nothing above threw; a rebuilt profile then picks up new
                // credentials.
                mSipProfile = null;
            } catch (SipException ex) {
                logError("unloadVoip", "Error occurred while reloading VoIP", ex);
            } catch (Exception ex) {
                logError("unloadVoip", "Problem reloading VoIP", ex);
            }
        }
    }

    public void unRegister() {
        try {
            if (mSipManager != null && mSipProfile != null && mSipManager.isRegistered(mSipProfile.getUriString())) {
                logInfo("unRegister", "Requesting un-registering", true);
                // Passing mSipRegistrationListener sends the outcome to the same callbacks that
                // track registration.
                mSipManager.unregister(mSipProfile, mSipRegistrationListener);
            }
        } catch (SipException ex) {
            logError("unRegister", "Error occurred un-registering with Server", ex);
        }
    }

    /**
     * With openIfClosed false it only queries. openSipProfile polls it that way so the wait never
     * starts another open.
     */
    public boolean hasOpenedProfile(boolean openIfClosed) {
        try {
            // Callers such as Initialize and isVoipReady check mSipManager first; a null manager
            // here ends in the generic catch and returns false.
            if (mSipProfile != null && mSipManager.isOpened(mSipProfile.getUriString())) return true;
            if (openIfClosed) return openSipProfile();
        } catch (SipException ex) {
            logError("hasOpenedProfile", "Error occurred while checking opened profile", ex);
        } catch (Exception ex) {
            logError("hasOpenedProfile", "Problem checking opened profile", ex);
        }
        return false;
    }

    /**
     * Reuses mSipProfile or builds one, then opens it with an incoming-call PendingIntent. It then
     * polls every 250 ms because open only starts the process, blocking the calling thread. It
     * returns true only if the profile is open once the wait ends.
     */
    private boolean openSipProfile() {
        if (mSipProfile != null || buildSipProfile()) {
            try {
                logInfo("openSipProfile", "Opening VoIP profile...", true);
                FireBase_Analytics.setVoipRegister("SipProfile", "Opening");
                Intent intent = new Intent();
                intent.setAction(App.context.getResources().getString(R.string.sipCallIntent));
                intent.setPackage(App.context.getPackageName());
                // The broadcast action comes from a string resource. Incoming calls arrive as this
                // broadcast and are handed to receiveAudioCall. The SIP service fills in the call's
                // extras, so the PendingIntent is mutable and its intent names this package.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(App.context, 0, intent, PendingIntent.FLAG_MUTABLE | Intent.FILL_IN_DATA);
                mSipManager.open(mSipProfile, pendingIntent, mSipRegistrationListener);
                // A 3000 ms deadline allows about 12 polls of 250 ms before giving up.
                Date expiration = new Date(System.currentTimeMillis() + 3 * 1000);
                while (!hasOpenedProfile(false) && expiration.compareTo(new Date()) > 0) {
                    Utils.Sleep(250);
                }
                if (hasOpenedProfile(false)){
                    FireBase_Analytics.setVoipRegister("SipProfile", "Opened");
                    return true;
                }
            } catch (SipException ex) {
                FireBase_Analytics.setVoipRegister("SipProfile", "SipException");
                logError("openSipProfile", "Error occurred while opening VoIP profile", ex);
            } catch (Exception ex) {
                FireBase_Analytics.setVoipRegister("SipProfile", "Exception");
                logError("openSipProfile", "Problem opening VoIP profile", ex);
            }
        }
        return false;
    }

    /**
     * SipProfile.Builder throws ParseException when the user and proxy don't form a valid SIP URI.
     * The exception is caught here, mSipProfile is left unchanged and false is returned.
     */
    private boolean buildSipProfile() {
        try {
            logInfo("buildSipProfile", "Creating Sip profile...", true);
            SipProfile.Builder builder = new SipProfile.Builder(UserPref.getSipUser(), UserPref.getSipProxy());
            builder.setPassword(UserPref.getSipPwd()).setDisplayName(Utils.getDeviceOwnerName()).setProfileName(App.Name + " Sip");
            mSipProfile = builder.build();
            return true;
        } catch (Exception ex) {
            logError("buildSipProfile", "Problem creating VoIP profile", ex);
        }
        return false;
    }

    /**
     * One listener is passed to open, register and unregister. Its callbacks keep
     * registrationRequested in step, so Register and Initialize can tell whether a request is in
     * flight.
     */
    private SipRegistrationListener mSipRegistrationListener = new SipRegistrationListener() {
        public void onRegistering(String localProfileUri) {
            registrationRequested = true;
            FireBase_Analytics.setVoipRegister("Register", "Requested");
            logInfo("SipRegistrationListener", "Registration with VoIP server requested", true);
        }

        public void onRegistrationDone(String localProfileUri, long expiryTime) {
            registrationRequested = false;
            FireBase_Analytics.setVoipRegister("Register", "Registered");
            logInfo("SipRegistrationListener", "Successfully registered with VoIP server (Exp:" + expiryTime + ")", true);
        }

        public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
            registrationRequested = false;
            FireBase_Analytics.setVoipRegister("Register", "Failed");
            logInfo("SipRegistrationListener", "Registration failed for " + localProfileUri, true);
        }
    };

    //Check if voip is ready for ongoing call
    public boolean isVoipReady(boolean openIfClosed) {
        // Evaluated left to right: without a manager, credentials aren't checked, and with missing
        // credentials the profile isn't opened. hasSipCredentials may start a fetch as a side
        // effect.
        return (mSipManager != null && hasSipCredentials() && hasOpenedProfile(openIfClosed));
    }

    public boolean isInitializing() {
        return (backgroundProcesses > 0);
    }

    /**
     * Static, so it holds no outer instance and reaches the singleton through _instance.
     */
    private static class updateSipCredentials extends AsyncTask<Void, Void, Boolean> {

        String UserId, Pwd, Proxy;
        private boolean newCredentialRequest;
        private updateSipCredentials (boolean newCredentialRequest){
            this.newCredentialRequest = newCredentialRequest;
            // For a renewal, the current values are kept so onPostExecute can tell whether the
            // server changed them.
            if (!newCredentialRequest) {
                UserId = UserPref.getSipUser();
                Pwd = UserPref.getSipPwd();
                Proxy = UserPref.getSipProxy();
            }
        }

        @Override
        protected void onPreExecute() {
            _instance.backgroundProcesses++;
            _instance.workingInBackground = true;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                String response = MobileAPI.EnableSipCalling(UserPref.getClientId(),
                        UserPref.getClientKey(),
                        UserPref.getLineNo(),
                        UserPref.getRegisteredNo(),
                        "TRUE", UserPref.getCallType());

                // The response carries the SIP password, so its content is not logged
                Logging.logDebug("VoipManager.updateSipCredentials", "Server response received");
                Document xmlDoc = Utils.getXmlDocument(response);
                // A null document leaves the stored values untouched and still returns true;
                // onPostExecute then judges by what is stored.
                if (xmlDoc != null){
                    // item(0) is null when a tag is absent, so getTextContent throws. The catch
                    // returns false, while values already set above stay stored.
                    UserPref.setSipUser(xmlDoc.getElementsByTagName("UserId").item(0).getTextContent());
                    UserPref.setSipPwd(xmlDoc.getElementsByTagName("Pwd").item(0).getTextContent());
                    UserPref.setSipProxy(xmlDoc.getElementsByTagName("Proxy").item(0).getTextContent());
                    UserPref.setSipTimeOut(xmlDoc.getElementsByTagName("RegisterationTimeout").item(0).getTextContent());
                    // Stamps the fetch time, which brings getSipUpdateMins back under 1440 for the
                    // checks in hasSipCredentials and onPostExecute.
                    UserPref.setSipUpdateTimeMs();
                }

            } catch (Exception ex) {
                _instance.logError("updateSipCredentials.Background", "Problem receiving VoIP credentials from server", ex);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (_instance != null) {
                _instance.workingInBackground = false;
                _instance.backgroundProcesses--;
                if (result) {
                    // Re-checks what is stored: all three values must be present and fresh,
                    // whichever branch filled them.
                    if (!UserPref.getSipUser().isEmpty() && !UserPref.getSipPwd().isEmpty() && !UserPref.getSipProxy().isEmpty()
                            && UserPref.getSipUpdateMins() < 1440L) {
                        // A first fetch resumes setup, an unchanged renewal does nothing, and
                        // changed values close the old profile before Initialize builds one from
                        // the new values.
                        if (newCredentialRequest) {
                            _instance.logInfo("updateSipCredentials", "VoIP credentials received, continue Voip Init", true);
                            _instance.Initialize();
                        } else if (UserPref.getSipUser().equals(UserId) &&
                                UserPref.getSipPwd().equals(Pwd) &&
                                UserPref.getSipProxy().equals(Proxy)) {
                            _instance.logInfo("updateSipCredentials", "VoIP credentials remained unchanged", true);
                        } else {

                            _instance.logInfo("updateSipCredentials", "VoIP credentials changed, reloading", true);
                            _instance.unloadVoip();
                            _instance.Initialize();
                        }
                    } else _instance.logInfo("updateSipCredentials", "Received VoIP credentials are invalid", true);
                }
            }
        }
    }
    // endregion

    //region Register VoIP
    public void Register() {
        if (!isVoipReady(true)) {
            logInfo("Register", "VoIP is not ready for registration", true);
        } else if (registrationRequested) logInfo("Register", "VoIP registration was already requested", true);
        else {
            try {
                if (!mSipManager.isRegistered(mSipProfile.getUriString())){
                    mSipManager.register(mSipProfile, UserPref.getSipTimeOut(), mSipRegistrationListener);
                    logInfo("Register", "Registration requested!", true);
                }
            } catch (SipException e) {
                Logging.logError("VoipManager.Register", e);
            } catch (Exception ex) {
                Logging.logError("VoipManager.Register", ex);
            }
        }
    }
    //endregion

    //region Call
    public void WaitForRegistration(long waitTimeMillis){
        // Blocks the calling thread, polling every 250 ms without calling Register itself. For
        // example, 10000 ms allows up to 40 polls. Each isVoipReady(true) may retry opening the
        // profile for up to about three seconds, so the wait can run past waitTimeMillis.
        if (isRegistered()) return;
        Logging.logDebug("VoipManager.WaitForRegistration", "Waiting for Registration!");
        Date expiration = new Date(System.currentTimeMillis() + waitTimeMillis);
        while ((!(isVoipReady(true) && isRegistered()))
                && expiration.compareTo(new Date()) > 0) {
            Utils.Sleep(250);
        }
        if (isRegistered())
            Logging.logDebug("VoipManager.WaitForRegistration", "Registration successful");
        else
            Logging.logDebug("VoipManager.WaitForRegistration", "Couldn't register in " + (waitTimeMillis/1000) + " second(s)");
    }

    /**
     * False whenever VoIP isn't ready or the query throws; it never opens the profile.
     */
    public Boolean isRegistered(){
        try {
            if (isVoipReady(false))
                return (mSipManager.isRegistered(mSipProfile.getUriString()));
        } catch (SipException e) {
            Logging.logError("VoipManager.isRegistered", e);
        } catch (Exception e) {
            Logging.logError("VoipManager.isRegistered", e);
        }
        return false;
    }

    /**
     * The callee is the number followed by "@" and the profile's SIP domain, and 30 is the timeout
     * in seconds given to makeAudioCall. Returns null on SipException.
     */
    public SipAudioCall startAudioCall(String number, SipAudioCall.Listener listener){
        try{
            Logging.logInfo("VoipManager.startAudioCall", "Requesting new call: " + number);
            return mSipManager.makeAudioCall(mSipProfile.getUriString(),
                    number + "@" + mSipProfile.getSipDomain(),
                    listener, 30);
        } catch (SipException ex) {
            Logging.logError("VoipManager.startAudioCall", ex);
        }
        return null;
    }

    /**
     * Expects the broadcast delivered through the PendingIntent set up in openSipProfile. Returns
     * null on SipException.
     */
    public SipAudioCall receiveAudioCall(Intent intent, SipAudioCall.Listener listener) {
        try {
            return mSipManager.takeAudioCall(intent, listener);
        } catch (SipException ex) {
            Logging.logError("VoipManager.receiveAudioCall", ex);
        }
        return null;
    }

    public static void stopBluetooth(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }

    /**
     * The speakerphone is switched off before SCO starts, so call audio goes to the Bluetooth
     * headset.
     */
    public static void startBluetooth(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    /**
     * True only when the network is connected, SIP is supported, and either VoIP is the chosen
     * call type or Wi-Fi calling is enabled. The result and its inputs are logged.
     */
    public static boolean EnablingSipRequired(){
        boolean result = Network.isConnected() && isSipSupported() &&
                ((UserPref.getCallType() == UserPref.CALL_TYPE_VOIP) || UserPref.getUseWifiCalling());
        Logging.logInfo("VoIPManager.EnablingSipRequired",
                "VoIP is" + (result? "": " not") + " required. CallTypeId:" + UserPref.getCallType()
                + " use Wifi:" + UserPref.getUseWifiCalling());
        return result;
    }
    //endregion
}
