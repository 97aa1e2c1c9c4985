package ca.pelvoria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import ca.pelvoria.Activities.ActivityHome;
import ca.pelvoria.Activities.ActivitySplashScreen;

/**
 * Base of the tests: the API server stand-in on a free 127.0.0.1 port, the app's ApiUrl setting
 * pointing at it, and the host's part of starting activities and idling the main looper.
 * Each test is a fresh install in a fresh process, so the app's static singletons are cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Singletons and update times held in statics would carry over between tests. Each is
        // reset so every test starts as a fresh install.
        for (String[] f : new String[][]{
                {"evviVel.Preferences.UserPref", "_instance"}, {"evviVel.Controllers.SqlDb", "mInstance"},
                {"evviVel.Controllers.PageManager", "_instance"}, {"evviVel.Controllers.VoipManager", "_instance"},
                {"evviVel.Database.TopupHistory", "mInstance"}, {"evviVel.Database.RecentCalls", "mInstance"},
                {"evviVel.Database.MsgConversations", "mInstance"}, {"evviVel.Adapters.CountryList", "_instance"},
                {"evviVel.Adapters.BillingInfo", "_instance"}, {"ca.pelvoria.Activities.ActivityHome", "_instance"},
                {"evviVel.Objects.GlobalValues", "LINE_INFO_UPDATE_TIME"}, {"evviVel.Objects.GlobalValues", "RECENT_CALLS_UPDATE_TIME"},
                {"evviVel.Objects.GlobalValues", "TOPUP_HISTORY_UPDATE_TIME"}, {"evviVel.Objects.GlobalValues", "MSG_CONVERSATIONS_UPDATE_TIME"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            // The long update times go to 0, so data counts as never fetched; the other fields go
            // to null.
            field.set(null, field.getType() == long.class ? (Object) 0L : null);
        }
        // Port 0 lets the system choose a free port.
        server = ApiServer.start(0);
        // commit writes synchronously, so the app reads the server's URL from its first start.
        app.getSharedPreferences("ca.pelvoria.app.pref", Context.MODE_PRIVATE).edit()
                .putString("ApiUrl", server.baseUrl()).putString("ApiFolder", "mobi/app/").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds (background tasks finish on their own threads). */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 15 seconds. The 20 ms sleeps give background threads time to run between
        // idles.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The main looper is idled before each check, so work the background threads posted to
            // it runs.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Starts the app as the launcher does, and returns the splash screen. */
    protected ActivitySplashScreen launch() {
        return Robolectric.buildActivity(ActivitySplashScreen.class, new Intent(app, ActivitySplashScreen.class)).setup().get();
    }

    /**
     * Signs a new account in as a returning user would be (credentials stored by an earlier sign-in),
     * starts the app and returns the home screen it reaches.
     */
    protected ActivityHome signedInHome(String telNo) {
        // The account exists on the server and its credentials are stored before launch, so the
        // splash screen takes the returning-user path.
        ApiServer.Credentials c = server.register(telNo);
        app.getSharedPreferences("ca.pelvoria.user.pref", Context.MODE_PRIVATE).edit()
                .putString("RegisteredNo", telNo).putString("UserName", c.username()).putString("UserPwd", c.password())
                .putString("ClientId", c.clientId()).putString("ClientKey", c.userKey()).commit();
        launch();
        return follow(ActivityHome.class);
    }

    /** Waits until an activity starts the given one, then creates it as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> cls) {
        Intent[] next = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            // Intents for other activities are taken off the queue and dropped.
            while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName())))
                i = shadowOf(app).getNextStartedActivity();
            next[0] = i;
            return i != null;
        });
        // The activity is built with the started intent, so its extras reach it.
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }

    /** Waits for a shown dialog that is not a progress spinner and returns its message text. */
    protected String dialogText() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d.findViewById(android.R.id.message);
        // Empty when the dialog has no message view.
        return message == null ? "" : message.getText().toString();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /** A finger put down on the view (the keypads answer touch-down). */
    protected static void touch(View v) {
        // Only ACTION_DOWN is sent, at (0,0) with zero times; no ACTION_UP follows.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Types digits on the dialer's keypad. */
    protected static void typeOnKeypad(Activity home, String digits) {
        int[] keys = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
                R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};
        // Digits only: each char indexes keys by c - '0'.
        for (char c : digits.toCharArray()) touch(home.findViewById(keys[c - '0']));
    }

    /** Clears the dialer's display (long press on backspace), types the number and presses Dial. */
    protected static void dial(Activity home, String number) {
        home.findViewById(R.id.btnBackSpace).performLongClick();
        typeOnKeypad(home, number);
        home.findViewById(R.id.btnDial).performClick();
    }

    /**
     * The user's pull-down: the gesture shows the spinner, and SwipeRefreshLayout calls its refresh
     * listener when the spinner's animation ends, which Robolectric does not play.
     */
    protected static void pullDown(SwipeRefreshLayout v) {
        // Down at y 10, moves to 40 and then 700, up at 700: far enough past the trigger to start
        // refreshing.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}})
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
        // The gesture must have started refreshing before the listener is called directly.
        assertTrue(v.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(v, "mListener")).onRefresh();
    }

    protected static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // The main looper is idled so the click handlers posted to it run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
