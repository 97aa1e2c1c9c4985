/*
 * Covers sign-in on the login screen. A PIN can arrive by SMS, be typed by hand, or be read out by
 * a callback; the SIM number can also fill the number field once permission is granted.
 * pinRequested takes the screen to the point where the PIN field shows. deliverSms plays the phone
 * network's part by broadcasting the server's PIN text as an incoming SMS. Each test ends by
 * checking what the screen shows and what UserPref stored.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import apiserver.ApiServer;
import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;

public class SignInTest extends AppTest {
    private static final String TEL = "4165551234";

    @Test
    public void pinBySmsSignsInAndOpensHome() {
        // The toast confirms the PIN text went to TEL.
        pinRequested(TEL);
        assertEquals("Your PIN has been sent by SMS to " + TEL, toast());
        // The server's PIN text arrives as an incoming SMS, and the login screen completes sign-in
        // from it and opens the home screen.
        deliverSms("14165550000", server.lastSms(TEL));
        follow(ActivityHome.class);
        // register for the same number gives the credentials the stored login is compared with.
        ApiServer.Credentials c = server.register(TEL);
        assertEquals(TEL, UserPref.getRegisteredNo());
        assertEquals(c.username(), UserPref.getUserName());
        assertEquals(c.password(), UserPref.getUserPwd());
        assertEquals(c.userKey(), UserPref.getClientKey());
    }

    @Test
    public void mistakesAreShownAndTypedPinSignsIn() {
        launch();
        ActivityLogin login = follow(ActivityLogin.class);
        EditText number = login.findViewById(R.id.txtMobileNumber), pin = login.findViewById(R.id.txtPassCode);
        // Eight digits are refused: the number field gets an error and the PIN field stays hidden.
        number.setText("41655512");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(Lang.LOGIN_PHONENO_INVLID, String.valueOf(number.getError()));
        assertFalse(shown(login.findViewById(R.id.tlPassCode)));
        number.setText(TEL);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("the PIN field", () -> shown(login.findViewById(R.id.tlPassCode)));
        // An empty PIN and a three-digit one are both refused on the device with the same error;
        // clearing the error first shows that each click sets it again.
        for (String bad : new String[]{"", "123"}) {
            pin.setText(bad);
            pin.setError(null);
            login.findViewById(R.id.btnLogin).performClick();
            assertEquals(Lang.LOGIN_MSG_ENTERPASSCODE, String.valueOf(pin.getError()));
        }
        // The SMS carries the PIN in double quotes, and the regex keeps only the digits between
        // them.
        String sent = server.lastSms(TEL).replaceAll(".*\"(\\d+)\".*", "$1");
        // Any PIN other than the sent one will do; 1111 is used when the sent PIN is 0000.
        pin.setText(sent.equals("0000") ? "1111" : "0000");
        login.findViewById(R.id.btnLogin).performClick();
        // A wrong PIN is rejected by the server, whose message is shown in a dialog.
        waitFor("the server's message", () -> "Wrong PIN. Please try again.".equals(dialogText()));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        pin.setText(sent);
        login.findViewById(R.id.btnLogin).performClick();
        follow(ActivityHome.class);
        // The accepted PIN is stored as the login PIN.
        assertEquals(sent, UserPref.getLoginPin());
    }

    @Test
    public void pinByCallbackAnswersAndHidesAfterTwoUses() {
        ActivityLogin login = pinRequested(TEL);
        View callMe = login.findViewById(R.id.btnPinCallBack);
        // The callback button works twice and is hidden after the second answer.
        for (int i = 0; i < 2; i++) {
            assertTrue(shown(callMe));
            callMe.performClick();
            waitFor("the server's answer", () -> ("We are calling " + TEL + " now to tell you your PIN").equals(dialogText()));
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        assertFalse(shown(callMe));
        ((EditText) login.findViewById(R.id.txtMobileNumber)).setText(TEL);
        assertFalse(shown(login.findViewById(R.id.tlPassCode)));
        // Asking for a PIN again does not bring the callback button back.
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("the PIN field", () -> shown(login.findViewById(R.id.tlPassCode)));
        assertFalse(shown(callMe));
    }

    @Test
    public void simNumberAsksPermissionAndExplainsItAfterADenial() {
        String perm = Manifest.permission.READ_PHONE_NUMBERS;
        // The SIM reports a formatted number, later expected in the field as digits only.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+1 416-555-1234");
        launch();
        ActivityLogin login = follow(ActivityLogin.class);
        // The launch asks for READ_PHONE_NUMBERS with request code 1.
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(perm, asked.requestedPermissions[0]);
        login.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial the number field stays empty.
        assertEquals("", text(login, R.id.txtMobileNumber));

        // Once a rationale is due, the next launch shows an explanation dialog instead of asking
        // straight away.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        launch();
        follow(ActivityLogin.class);
        assertTrue(dialogText().contains("autofill your phone number from your SIM"));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Declining the explanation leaves the stored request count for WRITE_CONTACTS at 0.
        assertEquals(0, UserPref.getPermissionRequestCount(Manifest.permission.WRITE_CONTACTS));

        launch();
        ActivityLogin again = follow(ActivityLogin.class);
        assertTrue(dialogText().contains("autofill your phone number from your SIM"));
        // Accepting the explanation asks for the permission again; once granted, +1 416-555-1234
        // from the SIM fills the field as 14165551234.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(perm);
        again.onRequestPermissionsResult(1, shadowOf(again).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("14165551234", text(again, R.id.txtMobileNumber));
    }

    private ActivityLogin pinRequested(String tel) {
        launch();
        ActivityLogin login = follow(ActivityLogin.class);
        ((EditText) login.findViewById(R.id.txtMobileNumber)).setText(tel);
        login.findViewById(R.id.btnLogin).performClick();
        // The PIN field showing marks the point where a PIN has been requested for the number.
        waitFor("the PIN field", () -> shown(login.findViewById(R.id.tlPassCode)));
        return login;
    }

    /** The phone network's part: the text as a 3GPP SMS-DELIVER PDU (UCS-2) in an SMS_RECEIVED broadcast. */
    private void deliverSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Two digits are packed per byte, so an odd count is padded with F; the 11 digits of
        // 14165550000 become 14165550000F.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        pdu.write(0);                  // no SMSC address
        pdu.write(0x04);               // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes, so it uses from.length() without the
        // padding.
        pdu.write(from.length());
        pdu.write(0x91);               // international number
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(0);                  // protocol id
        pdu.write(0x08);               // UCS-2
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x21, 0x70, 0, 0, 0});   // 26-12-12 07:00:00
        // UCS-2 text is written as UTF-16 big-endian, two bytes per character, and the length byte
        // before it counts those bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        // The raw PDU goes in the pdus extra and its encoding in format, inside an ordered
        // SMS_RECEIVED broadcast.
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"), null);
    }
}
