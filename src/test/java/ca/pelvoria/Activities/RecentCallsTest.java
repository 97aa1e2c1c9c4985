/*
 * Places a callback call from the dialer, opens the recent-calls list and checks the row's contact
 * name, number, duration, date format and outgoing icon. Tapping the row hands its number to the
 * dialer. A second call, followed by a pull-to-refresh, must appear on top of the list. Leaving by
 * the Dialer tab then shows the handed-on number is not kept.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;


import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import device.ContactsStore;

public class RecentCallsTest extends AppTest {
    /** Calls the number by callback from the dialer; the server records the call. */
    private void callBack(ActivityHome home, String number) {
        dial(home, number);
        // The callback is confirmed by a dialog whose text starts with the wait message; its
        // positive button dismisses it.
        waitFor("the callback", () -> dialogText().startsWith("Please wait: we are calling you"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private ListView openRecentCalls(ActivityHome home, int rows) {
        home.findViewById(R.id.btnCallLog).performClick();
        // A one-element array lets the lambda store the list it found, since a lambda cannot
        // assign a local variable.
        ListView[] list = new ListView[1];
        // Each check first advances the main looper by 20 ms so posted work can run. The list
        // counts as ready only with the expected rows and at least one laid-out child, because
        // row() reads children.
        waitFor(rows + " rows", () -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return (list[0] = home.findViewById(R.id.lvRecentCalls)) != null && list[0].getCount() == rows && list[0].getChildCount() > 0; });
        return list[0];
    }

    private static String row(ListView list, int i, int id) {
        // Reads laid-out children, so i must be below the list's child count.
        return ((android.widget.TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void callsAreListedRefreshedAndRedialled() throws Exception {
        ContactsStore.install();
        ContactsStore.addContact(app.getContentResolver(), "Ann Lee", "4165550199");
        ActivityHome home = signedInHome("4165551234");
        // Waits until ActivityHome.UpdateCallType logs a message containing "calculated" before
        // the call type is changed.
        waitFor("call type check", () -> ShadowLog.getLogsForTag("ActivityHome.UpdateCallType").stream().anyMatch(l -> l.msg.contains("calculated")));
        ((Spinner) home.findViewById(R.id.spin_call_type)).setSelection(2);
        callBack(home, "14165550199");

        ListView list = openRecentCalls(home, 1);
        waitFor("the contact's name", () -> row(list, 0, R.id.lblCallerName).equals("Ann Lee"));
        assertEquals("14165550199", row(list, 0, R.id.lblPhoneNumber));
        assertEquals("0 mins", row(list, 0, R.id.lblDuration));
        // The date must be a two-digit day, a dash, a capitalised three-letter month, a dash and a
        // year starting 20, then two spaces and hh:mm with AM or PM in either case.
        assertTrue(row(list, 0, R.id.lblDateTime).matches("\\d\\d-[A-Z][a-z]{2}-20\\d\\d  \\d\\d:\\d\\d[AaPp][Mm]"));
        // Compares the resource id the icon's drawable was created from.
        assertEquals(R.drawable.ic_calllog_outgoing, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.imgCallType)).getDrawable()).getCreatedFromResId());

        // Tapping the row sends its number to the dialer.
        shadowOf(list).performItemClick(0);
        waitFor("the dialer", () -> text(home, R.id.txtPhoneNumber).equals("14165550199"));
        callBack(home, "14165550123");
        ListView again = openRecentCalls(home, 1);
        // Until the pull-to-refresh, the open list still holds only the first call.
        pullDown(home.findViewById(R.id.pullToRefresh));
        waitFor("the newer call on top", () -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return again.getCount() == 2 && again.getChildCount() > 0 && row(again, 0, R.id.lblCallerName).equals("14165550123"); });
        // A number without a contact shows itself as the name and leaves the number field blank.
        assertEquals("", row(again, 0, R.id.lblPhoneNumber));
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).view.performClick();   // back by the Dialer tab
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(home, R.id.txtPhoneNumber));   // the number handed on once is not kept
    }
}
