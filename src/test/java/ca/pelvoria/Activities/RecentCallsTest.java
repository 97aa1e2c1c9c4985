package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import device.ContactsStore;

public class RecentCallsTest extends AppTest {
    private static final int[] KEYS = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
            R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};

    /** Calls the number by callback from the dialer; the server records the call. */
    private void callBack(ActivityHome home, String number) {
        home.findViewById(R.id.btnBackSpace).performLongClick();
        for (char c : number.toCharArray())
            home.findViewById(KEYS[c - '0']).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        home.findViewById(R.id.btnDial).performClick();
        waitFor("the callback", () -> dialogText().startsWith("Please wait: we are calling you"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private ListView openRecentCalls(ActivityHome home, int rows) {
        home.findViewById(R.id.btnCallLog).performClick();
        ListView[] list = new ListView[1];
        waitFor(rows + " rows", () -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return (list[0] = home.findViewById(R.id.lvRecentCalls)) != null && list[0].getCount() == rows && list[0].getChildCount() > 0; });
        return list[0];
    }

    private static String row(ListView list, int i, int id) {
        return ((android.widget.TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }

    /**
     * The user's pull-down: the gesture shows the spinner, and SwipeRefreshLayout calls its refresh
     * listener when the spinner's animation ends (which Robolectric does not play).
     */
    private static void pull(SwipeRefreshLayout v) throws ReflectiveOperationException {
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}})
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        assertTrue(v.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(v)).onRefresh();
    }

    @Test
    public void callsAreListedRefreshedAndRedialled() throws Exception {
        ContactsStore.install();
        ContactsStore.addContact(app.getContentResolver(), "Ann Lee", "4165550199");
        ActivityHome home = signedInHome("4165551234");
        waitFor("call type check", () -> ShadowLog.getLogsForTag("ActivityHome.UpdateCallType").stream().anyMatch(l -> l.msg.contains("calculated")));
        ((Spinner) home.findViewById(R.id.spin_call_type)).setSelection(2);
        callBack(home, "14165550199");

        ListView list = openRecentCalls(home, 1);
        waitFor("the contact's name", () -> row(list, 0, R.id.lblCallerName).equals("Ann Lee"));
        assertEquals("14165550199", row(list, 0, R.id.lblPhoneNumber));
        assertEquals("0 mins", row(list, 0, R.id.lblDuration));
        assertTrue(row(list, 0, R.id.lblDateTime).matches("\\d\\d-[A-Z][a-z]{2}-20\\d\\d  \\d\\d:\\d\\d[AaPp][Mm]"));
        assertEquals(R.drawable.ic_calllog_outgoing, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.imgCallType)).getDrawable()).getCreatedFromResId());

        shadowOf(list).performItemClick(0);
        waitFor("the dialer", () -> text(home, R.id.txtPhoneNumber).equals("14165550199"));
        callBack(home, "14165550123");
        ListView again = openRecentCalls(home, 1);
        pull(home.findViewById(R.id.pullToRefresh));
        waitFor("the newer call on top", () -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return again.getCount() == 2 && again.getChildCount() > 0 && row(again, 0, R.id.lblCallerName).equals("14165550123"); });
        assertEquals("", row(again, 0, R.id.lblPhoneNumber));
    }
}
