package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;

import java.net.ServerSocket;

import ca.pelvoria.AppTest;
import evviVel.Preferences.Lang;

public class StartupTest extends AppTest {

    @Test
    public void unreachableServerShowsInvalidServerResponse() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        app.getSharedPreferences("ca.pelvoria.app.pref", Context.MODE_PRIVATE).edit()
                .putString("ApiUrl", "http://127.0.0.1:" + closedPort + "/").commit();
        launch();
        assertEquals(Lang.GEN_INVALID_SERVER_RESPONSE, dialogText());
    }
}
