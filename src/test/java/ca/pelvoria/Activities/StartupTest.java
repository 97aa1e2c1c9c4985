/*
 * Checks what happens at launch in three cases. An unreachable API address must show the
 * invalid-response dialog. A stored login must fetch and save the reseller settings, line details
 * and access number. With no login, or a stored login the server refuses, the login screen must
 * open.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.junit.Test;

import java.net.ServerSocket;

import apiserver.ApiServer;
import ca.pelvoria.AppTest;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;

public class StartupTest extends AppTest {

    @Test
    public void unreachableServerShowsInvalidServerResponse() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so connections to it fail.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        app.getSharedPreferences("ca.pelvoria.app.pref", Context.MODE_PRIVATE).edit()
                .putString("ApiUrl", "http://127.0.0.1:" + closedPort + "/").commit();
        launch();
        assertEquals(Lang.GEN_INVALID_SERVER_RESPONSE, dialogText());
    }

    @Test
    public void storedLoginStartsWithSettingsLineInfoAndAccessNumber() {
        signedInHome("4165551234");
        SharedPreferences settings = app.getSharedPreferences("ca.pelvoria.app.pref", Context.MODE_PRIVATE);
        // After a stored login, the reseller id and customer-service number fetched at startup are
        // saved in the app preferences.
        assertEquals("1", settings.getString("ResellerId", ""));
        assertEquals("18005550199", settings.getString("CS_Phone", ""));
        // Line number, balance, maximum payment, call type and default access number come from the
        // signed-in line and are stored in UserPref.
        assertEquals(server.register("4165551234").lineNo(), UserPref.getLineNo());
        assertEquals("5.00", UserPref.getLineBalance());
        assertEquals("100.00", UserPref.getMaxPayment());
        assertEquals(UserPref.CALL_TYPE_LOCALACCESS, UserPref.getCallType());
        assertEquals("14165550100", UserPref.getDefaultAccessNo());
    }

    @Test
    public void noLoginOrARefusedOneOpensTheLoginScreen() {
        launch();
        follow(ActivityLogin.class);
        ApiServer.Credentials c = server.register("4165551234");
        // Stores a complete login for a registered line but with a wrong password, so the next
        // launch is refused by the server.
        app.getSharedPreferences("ca.pelvoria.user.pref", Context.MODE_PRIVATE).edit()
                .putString("RegisteredNo", c.telNo()).putString("UserName", c.username()).putString("UserPwd", "wrong")
                .putString("ClientId", c.clientId()).putString("ClientKey", c.userKey()).commit();
        launch();
        // The refusal is shown as a dialog, and dismissing it leads to the login screen.
        assertEquals(Lang.LOGIN_MSG_CALLSETUPREQFAILED, dialogText());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        follow(ActivityLogin.class);
    }
}
