/*
 * Checks the dialer keypad. Key touches build the number in the field and play one tone each,
 * backspace deletes, and a long press clears the field. Dial warns when the number is empty or
 * invalid, and when pressed with an empty field it brings back the last number dialed. The call
 * log button opens recent calls.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;

import android.media.ToneGenerator;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import evviVel.Preferences.Lang;

public class DialerTest extends AppTest {
    @Test
    public void keypadBuildsTheNumberAndDialChecksIt() {
        ActivityHome home = signedInHome("4165551234");
        View dial = home.findViewById(R.id.btnDial), back = home.findViewById(R.id.btnBackSpace);

        dial.performClick();
        // Dialing with an empty field gives a toast and no call.
        assertEquals(Lang.DIALER_MSG_PLEASEDIAL, toast());

        typeOnKeypad(home, "416");
        touch(home.findViewById(R.id.btnStar));
        touch(home.findViewById(R.id.btnHash));
        assertEquals("416*#", text(home, R.id.txtPhoneNumber));
        // Three digits plus star and hash make five touches and five tones. The fifth tone, from
        // hash, is TONE_DTMF_P.
        assertEquals(5, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_DTMF_P, ShadowToneGenerator.getPlayedTones().get(4).type());
        touch(home.findViewById(R.id.btnBackSpace));
        touch(home.findViewById(R.id.btnBackSpace));
        assertEquals("416", text(home, R.id.txtPhoneNumber));
        typeOnKeypad(home, "555");
        dial.performClick();
        // "416555", six digits, is refused as invalid.
        assertEquals(Lang.DIALER_MSG_ENTERVALIDPHONENO, toast());

        typeOnKeypad(home, "01234567890123456789");
        // The field caps at 20 characters: "416555" (6) plus the first 14 of the 20 digits typed
        // gives the 20 shown.
        assertEquals("41655501234567890123", text(home, R.id.txtPhoneNumber));
        back.performLongClick();
        assertEquals("", text(home, R.id.txtPhoneNumber));

        typeOnKeypad(home, "14165550199");
        dial.performClick();
        // After a dial, clearing the field and dialing again refills the last number dialed rather
        // than warning.
        back.performLongClick();
        dial.performClick();
        assertEquals("14165550199", text(home, R.id.txtPhoneNumber));

        home.findViewById(R.id.btnCallLog).performClick();
        waitFor("recent calls", () -> home.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof FragmentRecentCalls);
    }
}
