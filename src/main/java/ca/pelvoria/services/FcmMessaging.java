/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed token is saved in UserPref and, when a
 * client and line are set up, pushed to the server through Startup. Data messages are dispatched
 * on their upper-cased Action value: APPUPDATE posts a store-page notification, CALL waits briefly
 * for VoIP registration, CONTACTSREADY refreshes contacts from the server, and MESSAGES or any
 * other action posts a notification that opens an activity. The last action, message and caller
 * number are kept in static fields, so a key missing from a payload reuses the value from an
 * earlier message in the same process.
 */
package ca.pelvoria.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ca.pelvoria.Activities.ActivityHome;
import ca.pelvoria.Activities.ActivitySplashScreen;
import ca.pelvoria.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import evviVel.Controllers.ContactManager;
import evviVel.Controllers.VoipManager;
import evviVel.Preferences.App;
import evviVel.Preferences.UserPref;
import evviVel.Process.Startup;
import evviVel.Utilities.Logging;

public class FcmMessaging extends FirebaseMessagingService {

    static String TAG ="FcmMessaging";

    // Actions: AppUpdate, Call, Messages, ContactsReady, Open
    private static String _action = "UNKNOWN";
    private static String _fromNo ="";
    /**
     * These defaults apply only until a payload supplies the matching key; after that, the
     * previous message's value persists between calls.
     */
    private static String _message = "EMPTY";

    public FcmMessaging(){
        Logging.logDebug(TAG, "FcmMessaging Initialized");
    }

    @Override
    public void onNewToken(String token){
        Logging.logDebug(TAG, "Refreshed token received");

        sendRegistrationToServer(token);

    }

    private void sendRegistrationToServer(String token) {

        // The token is stored only when it differs from the saved one, so a repeated token
        // triggers no server update.
        if (!UserPref.getGcmDeviceToken().equals(token)) {
            UserPref.setGcmDeviceToken(token);

            // The server is told only when both client id and line number are non-empty; otherwise
            // the token is just saved.
            if (!UserPref.getClientId().isEmpty() && ! UserPref.getLineNo().isEmpty()) {
                Startup.updateLineInformation();
            }
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Initialize(getBaseContext());
        // Handle data payload of FCM messages.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> PayLoad = remoteMessage.getData();


            Logging.logDebug(TAG + ".onMessageReceived", "FCM msg received from:" + remoteMessage.getFrom() + "  with data: " + PayLoad);

            // Data Payload options
            if (PayLoad.containsKey("message")){
                _message = PayLoad.get("message");
            }

            if (PayLoad.containsKey("Action")){
                // Upper-casing lets "Open" and "open" reach the same branch, since every switch
                // label is upper case. The upper-cased value is also what the default branch
                // passes on as the intent action.
                _action = PayLoad.get("Action").toUpperCase();
            }

            if (PayLoad.containsKey("CallerNo")){
                _fromNo = PayLoad.get("CallerNo");
            }

            try {

                Class activityClass = ActivitySplashScreen.class;
                // Unrecognized actions, including OPEN and the initial UNKNOWN, open the splash
                // screen with the action name set on the intent.
                switch (_action) {
                    case "APPUPDATE":
                        String StoreURL = "https://play.google.com/store/apps/details?id="+ App.PackageName;
                        openViewByNotification(_message, StoreURL);
                        break;

                    case "CALL":
                        getVoipReady();
                        break;

                    case "MESSAGES":
                        activityClass = ActivityHome.class;
                        openActivityByNotification(_message, activityClass, "Messages");
                        break;

                    case "CONTACTSREADY":
                        ContactManager.UpdateFromServer();
                        break;

                    default:
                        openActivityByNotification(_message, activityClass, _action);
                        break;
                }
            }
            catch (Exception ex){
                Logging.logError(TAG + ".generateNotification", ex);
            }

        } else {
            Logging.logDebug(TAG + ".onMessageReceived", "FCM msg received from: " + remoteMessage.getFrom() + " with No Data");
        }

        // Log the notification payload, if any
        if (remoteMessage.getNotification() != null) {
            Logging.logDebug(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    protected void Initialize(Context context)
    {
        UserPref.Init();
    }


    private void openViewByNotification(String messageBody, String view_url) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(view_url));
        // Request code 0 with FLAG_ONE_SHOT makes the PendingIntent usable only once.
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        sendNotification(messageBody, pendingIntent);
    }


    private void openActivityByNotification(String messageBody, Class activityClass, String action) {

        // For OPEN, no notification is posted while ActivityHome's window is showing; every other
        // action always notifies.
        if (action.equals("OPEN") && isHomeActivityShown()) {
            Logging.logDebug(TAG + ".openActivityByNotification", "App already running, Notification Cancelled!");
        }
        else {

            Logging.logDebug(TAG + ".openActivityByNotification", "Opening Activity: " + activityClass.getSimpleName());
            Intent intent = new Intent(this, activityClass).setAction(action);
            // CLEAR_TOP reuses a running instance of the target activity in the task and finishes
            // the activities above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            sendNotification(messageBody, pendingIntent);
        }
    }


    private boolean isHomeActivityShown(){
        // Depends on ActivityHome's static _instance. isShown is true only when the decor view and
        // all its ancestors are visible and attached.
        return ActivityHome._instance != null && ActivityHome._instance.getWindow().getDecorView().isShown();
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(String messageBody, PendingIntent pendingIntent) {
        String channelId = getString(R.string.Notification_Channel_Id);
        Logging.logDebug(TAG + ".sendNotification", "Sending Notification '" + messageBody + "'   on Channel:" + channelId);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
             notificationManager.getNotificationChannel(channelId) == null) {

            Logging.logDebug(TAG + ".sendNotification", "Creating notification channel: "+ channelId);
            NotificationChannel newChannel = new NotificationChannel(channelId,
                    App.Name + " Notification Channel",
                    NotificationManager.IMPORTANCE_HIGH);
            newChannel.setDescription("Default Notification Channel");
            newChannel.enableLights(true);
            newChannel.setLightColor(Color.rgb(255, 165, 0));
            // Pattern in ms: wait 0, vibrate 1000, pause 500, vibrate 1000.
            newChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            newChannel.enableVibration(true);
            notificationManager.createNotificationChannel(newChannel);
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(App.Name)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent);

        // The notification id is always 0, so each new notification replaces any that is still
        // showing.
        notificationManager.notify(0, notificationBuilder.build());
    }

    protected static void getVoipReady() {


        Logging.logInfo(TAG + ".getVoipReady", "Incoming call notification received!");

        // Devices without SIP support skip registration entirely.
        if(VoipManager.isSipSupported()) {
            VoipManager vManager = VoipManager.getInstance();

            // If VoIP is not ready, this waits up to 5 * 1000 = 5000 ms for registration and then
            // checks again; the outcome is only logged.
            if (!vManager.isVoipReady(true)){
                // Wait for the VoIP manager to register
                vManager.WaitForRegistration(5 * 1000L);
            }

            if (vManager.isVoipReady(false)) {   // Check if VOIP Ready
                Logging.logInfo(TAG + ".getVoipReady", "Voip Ready, Sip Registered: " + vManager.isRegistered());
            }
            else {
                Logging.logInfo(TAG + ".getVoipReady", "Void Manager not ready yet!");
            }
        }

    }
}
