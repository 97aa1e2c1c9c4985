/*
 * The start command's host: plays the part of the device that runs the app. It starts the API server
 * stand-in on a free 127.0.0.1 port, points the app's ApiUrl setting at it, registers the contacts store
 * stand-in, launches ActivitySplashScreen as the launcher would under Robolectric, follows the
 * activities it starts until the screen settles, then prints the activity showing, its visible texts,
 * and saves a screenshot to target/app-host.png. Run: mvn test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import apiserver.ApiServer;
import ca.pelvoria.Activities.ActivitySplashScreen;
import device.ContactsStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApiServer server = ApiServer.start(0);
        ContactsStore.install();
        app.getSharedPreferences("ca.pelvoria.app.pref", Context.MODE_PRIVATE).edit().putString("ApiUrl", server.baseUrl()).putString("ApiFolder", "mobi/app/").commit();

        Activity activity = Robolectric.buildActivity(ActivitySplashScreen.class, new Intent(app, ActivitySplashScreen.class)).setup().get();
        long settled = System.currentTimeMillis() + 3000, end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < settled && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                settled = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(50);
        }

        System.out.println("Showing: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView().getRootView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-host.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/app-host.png");
        server.stop();
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        else if (v instanceof TextView && ((TextView) v).getHint() != null)
            System.out.println("  [" + ((TextView) v).getHint() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
