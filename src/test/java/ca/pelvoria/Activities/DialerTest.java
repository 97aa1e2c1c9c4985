package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import evviVel.Preferences.Lang;

public class DialerTest extends AppTest {
    private static final int[] KEYS = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
            R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};

    private static void press(ActivityHome home, int id) {
        home.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static void type(ActivityHome home, String digits) {
        for (char c : digits.toCharArray()) press(home, KEYS[c - '0']);
    }

    @Test
    public void keypadBuildsTheNumberAndDialChecksIt() {
        ActivityHome home = signedInHome("4165551234");
        View dial = home.findViewById(R.id.btnDial), back = home.findViewById(R.id.btnBackSpace);

        dial.performClick();
        assertEquals(Lang.DIALER_MSG_PLEASEDIAL, toast());

        type(home, "416");
        press(home, R.id.btnStar);
        press(home, R.id.btnHash);
        assertEquals("416*#", text(home, R.id.txtPhoneNumber));
        assertEquals(5, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(11, ShadowToneGenerator.getPlayedTones().get(4).type());
        press(home, R.id.btnBackSpace);
        press(home, R.id.btnBackSpace);
        assertEquals("416", text(home, R.id.txtPhoneNumber));
        type(home, "555");
        dial.performClick();
        assertEquals(Lang.DIALER_MSG_ENTERVALIDPHONENO, toast());

        type(home, "01234567890123456789");
        assertEquals("41655501234567890123", text(home, R.id.txtPhoneNumber));
        back.performLongClick();
        assertEquals("", text(home, R.id.txtPhoneNumber));

        type(home, "14165550199");
        dial.performClick();
        back.performLongClick();
        dial.performClick();
        assertEquals("14165550199", text(home, R.id.txtPhoneNumber));

        home.findViewById(R.id.btnCallLog).performClick();
        waitFor("recent calls", () -> home.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof FragmentRecentCalls);
    }
}
