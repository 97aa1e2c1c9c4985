/*
 * Checks placing a call from the dialer in the two call modes. With Local Access, an invalid
 * number is refused, a valid one first asks for CALL_PHONE, and once that is granted a phone call
 * starts to the access number the server gives for the destination. With callback, the server's
 * message is shown, and so is its refusal of an unsupported number.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;

public class CallTest extends AppTest {
    @Test
    public void localAccessCallAsksForThePhonePermissionThenDialsTheAccessNumber() {
        ActivityHome home = signedInHome("4165551234");
        dial(home, "12345678");
        // The 8-digit number is refused before any permission is asked for.
        assertEquals(Lang.LOGIN_PHONENO_INVLID, dialogText());

        dial(home, "14165550199");
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is given to the shadow application and then passed to the activity by hand,
        // since nothing else delivers the permission result in this test.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent[] call = new Intent[1];
        // The one-element array lets the lambda keep the intent it finds. The loop skips any
        // started activity that is not ACTION_CALL.
        waitFor("the phone call", () -> (call[0] = shadowOf(app).getNextStartedActivity()) != null
                && Intent.ACTION_CALL.equals(call[0].getAction()));
        assertEquals("tel:14165550101", call[0].getDataString());   // the server's access number for this destination
        assertEquals(1, UserPref.getLocalCallCount());
    }

    @Test
    public void callbackShowsTheServersAnswer() {
        ActivityHome home = signedInHome("4165551234");
        // The home screen checks the call type by itself shortly after it opens. Waiting for that
        // log line keeps that check from overriding the selection made next.
        waitFor("call type check", () -> ShadowLog.getLogsForTag("ActivityHome.UpdateCallType").stream().anyMatch(l -> l.msg.contains("calculated")));
        ((Spinner) home.findViewById(R.id.spin_call_type)).setSelection(2);

        dial(home, "14165550199");
        // The callback answer shows both the user's own number and the destination.
        assertEquals("Please wait: we are calling you on 4165551234 to connect you to 14165550199", dialogText());
        dial(home, "0113312345678");
        waitFor("refusal", () -> dialogText().startsWith("Call failed"));
        assertEquals("Call failed: [Calls to 0113312345678 are not supported]", dialogText());
    }
}
