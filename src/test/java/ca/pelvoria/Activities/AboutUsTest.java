/*
 * Opens the About Us page from the drawer of a signed-in home screen, then checks each shown field
 * against the app settings the test server serves. Expected values are read from the parsed
 * settings rather than written as literals, so the test follows whatever the server returns. It
 * then checks two taps: the support number, which must end in an ACTION_CALL intent, and the
 * privacy policy button, which must open a VIEW intent.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.w3c.dom.Document;

import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import evviVel.Controllers.MobileAPI;
import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Utilities.Utils;

public class AboutUsTest extends AppTest {

    @Test
    public void aboutUsShowsTheServersSettingsDialsAndOpensThePrivacyPolicy() {
        // ACTION_CALL needs CALL_PHONE, so it is granted before the tap on the support number.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ActivityHome home = signedInHome("4165550106");
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_AboutUs, 0);
        // Runs the main-looper tasks queued by the drawer action, so the page's views are filled
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // getXmlDocument returns null for unparseable input, and served() would then throw,
        // failing the test.
        Document settings = Utils.getXmlDocument(MobileAPI.getAppSettings());

        assertEquals(served(settings, "AppDescription"), text(home, R.id.txtAppName));
        assertEquals(Lang.ABOUTUS_LBL_VERSION + ": " + App.version, text(home, R.id.txtAppVersion));
        assertEquals(served(settings, "CopyRight").replace("&copy;", "©"), text(home, R.id.txtCopyRights));
        assertTrue(text(home, R.id.txtCopyRights).startsWith("© "));
        assertEquals("http://" + served(settings, "WebSite"), text(home, R.id.txtWebSite));
        // the text goes in as is, not as a URL-encoded data URL where "#" or "%" would change it
        assertTrue(shadowOf((WebView) home.findViewById(R.id.wvuAbout)).getLastLoadDataWithBaseURL().data.contains(served(settings, "AboutText")));

        home.findViewById(R.id.txtCsPhone).performClick();
        dialogText();
        // The tap only asks first; the call intent is started only after the positive button.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + served(settings, "CS_Phone"), call.getDataString());

        home.findViewById(R.id.btnPrivacyPolicy).performClick();
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(served(settings, "PrivacyPolicyUrl"), privacy.getDataString());
    }

    private static String served(Document settings, String tag) {
        // Takes the first element with that tag; a missing tag gives a null item and a
        // NullPointerException.
        return settings.getElementsByTagName(tag).item(0).getTextContent();
    }
}
