/*
 * Signs a line in, taps the logout button in the navigation drawer's header, and checks four
 * things: the home screen finishes, the stored login values are blank, and both the logout and a
 * fresh launch land on the login screen.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import evviVel.Preferences.UserPref;

public class LogoutTest extends AppTest {

    @Test
    public void logoutClearsTheLoginAndTheNextStartShowsLogin() {
        ActivityHome home = signedInHome("4165551234");
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.btnLogout).performClick();
        follow(ActivityLogin.class);
        assertTrue(home.isFinishing());
        // Joining the registered number, user name, password, client id and key into one string
        // fails the check if any one of them is not empty.
        assertEquals("", UserPref.getRegisteredNo() + UserPref.getUserName() + UserPref.getUserPwd() + UserPref.getClientId() + UserPref.getClientKey());
        launch();
        follow(ActivityLogin.class);
    }
}
