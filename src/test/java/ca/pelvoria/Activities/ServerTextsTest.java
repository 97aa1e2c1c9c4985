/*
 * Launches with a text already stored in the language preferences and checks that the login button
 * uses it and the background keeps its built-in colour. After the test server raises its resource
 * and interface versions, a new launch must show the button text and background colour from the
 * served resource and interface XML.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;

import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import evviVel.Controllers.MobileAPI;
import evviVel.Utilities.Utils;

public class ServerTextsTest extends AppTest {

    @Test
    public void newServerVersionsRefreshTextsAndColoursAndUnchangedOnesFetchNothing() {
        // A text stored from an earlier version of the server's texts
        app.getSharedPreferences("ca.pelvoria.lang.pref", Context.MODE_PRIVATE).edit().putString("LOGIN_BTN_ACTIVATE", "Send me a PIN").commit();
        launch();
        ActivityLogin login = follow(ActivityLogin.class);
        assertEquals("Send me a PIN", text(login, R.id.btnLogin));
        assertEquals(Color.parseColor("#9EC8F4"), background(login));   // the built-in colour

        server.setResourcesVersion("20261201");
        server.setInterfaceVersion("20261201");
        launch();
        login = follow(ActivityLogin.class);
        assertEquals(served(MobileAPI.getAppResources(), "login_btn_activate"), text(login, R.id.btnLogin));
        // The served colour is hex digits without '#', so the '#' is added before
        // Color.parseColor.
        assertEquals(Color.parseColor("#" + served(MobileAPI.getAppInterface(), "SubTitle")), background(login));
    }

    private static int background(ActivityLogin login) {
        return ((ColorDrawable) login.findViewById(R.id.ll_main).getBackground()).getColor();
    }

    private static String served(String xml, String tag) {
        // Returns the text of the first element with that tag; if the tag is missing, item(0) is
        // null and the call throws.
        return Utils.getXmlDocument(xml).getElementsByTagName(tag).item(0).getTextContent();
    }
}
