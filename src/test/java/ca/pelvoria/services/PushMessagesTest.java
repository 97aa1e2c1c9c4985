/*
 * Robolectric tests of the FcmMessaging service. Each push is a RemoteMessage with Action and
 * message data, handed to onMessageReceived on a new thread while the main looper idles until that
 * thread ends. push clears all notifications first, then reads notification 0 and checks its
 * channel, its text and that its content intent is immutable. One test checks which screen each
 * action opens. The other checks that the token, Call and ContactsReady actions do their work
 * through UserPref, VoipManager and SqlDb without a notification.
 */
package ca.pelvoria.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import apiserver.ApiServer;
import ca.pelvoria.Activities.ActivityHome;
import ca.pelvoria.Activities.ActivitySplashScreen;
import ca.pelvoria.Activities.FragmentMessages;
import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import device.ContactsStore;
import evviVel.Controllers.SqlDb;
import evviVel.Controllers.VoipManager;
import evviVel.Preferences.App;
import evviVel.Preferences.UserPref;

/** Firebase's part: it builds the service and hands it each message on a worker thread, as Firebase does. */
public class PushMessagesTest extends AppTest {

    /**
     * Built again before each test; every push in a test goes to this one instance.
     */
    private FcmMessaging fcm;

    @Before
    public void createService() {
        // Runs the service's onCreate through Robolectric's service controller before any message
        // is delivered.
        fcm = Robolectric.buildService(FcmMessaging.class).create().get();
    }

    /** Delivers a push with this action and text; returns the notification it shows, or null. */
    private Notification push(String action, String message) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first means any notification found afterwards came from this push.
        nm.cancelAll();
        Thread firebase = new Thread(() -> fcm.onMessageReceived(new RemoteMessage.Builder("server@fcm")
                .addData("Action", action).addData("message", message).build()));
        firebase.start();
        // Idling the main looper while the worker runs lets work the service posts there complete.
        // The wait ends once onMessageReceived returns.
        waitFor(action, () -> !firebase.isAlive());
        // Only id 0 is read, so a notification under another id counts as none.
        Notification n = shadowOf(nm).getNotification(0);
        if (n != null) {
            assertEquals(app.getString(R.string.Notification_Channel_Id), n.getChannelId());
            assertEquals(message, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertTrue(shadowOf(n.contentIntent).isImmutable());   // the platform refuses it otherwise (targetSdk > 30)
        }
        return n;
    }

    private static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void notificationsOpenTheStorePageTheMessagesPageOrTheStartScreen() {
        Intent start = opens(push("Open", "Your credit was added"));   // the app is not running
        // Before any sign-in, the Open notification targets the splash screen.
        assertEquals(ActivitySplashScreen.class.getName(), start.getComponent().getClassName());

        signedInHome("4165550101");
        assertNull(push("OPEN", "Welcome back"));   // the home screen is shown
        // While the home screen is up, Promo still notifies, and it opens the splash screen.
        assertEquals(ActivitySplashScreen.class.getName(), opens(push("Promo", "Cheaper calls")).getComponent().getClassName());

        // AppUpdate opens the app's store listing with ACTION_VIEW and the package name.
        Intent store = opens(push("AppUpdate", "A new version is ready"));
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + App.PackageName, store.getDataString());

        Intent messages = opens(push("Messages", "You have a new message"));
        // Building the home screen from the Messages intent must put FragmentMessages in
        // main_frame.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, messages).setup().get();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof FragmentMessages);
    }

    @Test
    public void tokenCallAndContactsReadyDoTheirWorkWithoutNotification() {
        // Uses the same SIP features and VoIP permissions as the call tests, plus contacts access,
        // so registration and contact sync can both run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
        ContactsStore.install();
        // The friend is a registered account whose number is added to the device contacts, and
        // sync is allowed before sign-in.
        ApiServer.Credentials friend = server.register("4165550102");
        ContactsStore.addContact(app.getContentResolver(), "Friend", "mobile:" + friend.telNo());
        app.getSharedPreferences("ca.pelvoria.user.pref", Context.MODE_PRIVATE).edit().putBoolean("AllowsContactSync", true).commit();
        signedInHome("4165550101");

        UserPref.setLineBalance("0.25");   // out of date: the line info is fetched again with the new token
        fcm.onNewToken("token-2");
        // By the time onNewToken returns, the token is saved and the balance is back at the
        // server's 5.00, so that refetch finishes inside the call.
        assertEquals("token-2", UserPref.getGcmDeviceToken());
        assertEquals("5.00", UserPref.getLineBalance());

        // A Call push shows no notification, and VoIP is registered afterwards.
        assertNull(push("Call", "Incoming call"));
        assertTrue(VoipManager.getInstance(false).isRegistered());

        // The contacts sent at start are rated by the server; the push says so and the rates are fetched.
        waitFor("the friend's number on-net", () -> push("ContactsReady", "Contacts ready") == null
                && SqlDb.getInstance(app).contactNumbers.List().stream().anyMatch(p -> p.OnNet));
    }
}
