/*
 * Starts the app: it initializes, checks the connection, fetches app settings in the background
 * and then routes the user. With no reseller id after the fetch the app exits, with no stored
 * client id or key it opens ActivityLogin, and otherwise taskSetApplication prepares the app,
 * reporting progress through handlerShowProgress into lblProgress, before ActivityHome opens.
 * Every failure path ends in a dialog that either exits the app or sends the user to login.
 */
package ca.pelvoria.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ca.pelvoria.R;

import evviVel.Controllers.FireBase_Analytics;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;
import evviVel.Process.Startup;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;

public class ActivitySplashScreen extends AppCompatActivity {
    private Context _context;
    TextView lblProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        _context = this.getApplicationContext();
        lblProgress = (TextView) findViewById(R.id.lblProgress);

        showProgress(Lang.START_INITIALIZING, true);
        // Init gets the application context held in _context, not the activity, and runs before
        // the network check.
        Startup.Init(_context);
        showProgress(Lang.START_CHECKING_INTERNET, true);
        if (Network.isConnected()) {
            FireBase_Analytics.setScreen(this, "Splash", this.getClass().getSimpleName());
            // Runs on the thread-pool executor rather than the default serial one, so other queued
            // AsyncTasks do not hold it up.
            new taskGetAppSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            Utils.showDialog(this, Lang.GEN_INTERNETREQUIRED.replace("%@", App.Name), Lang.GEN_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Utils.ExitApp();
                }
            }, "", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Always logs the text; showOnUI decides whether lblProgress shows it too.
     */
    protected void showProgress(String text, Boolean showOnUI) {
        Logging.logInfo("ActivitySplashScreen", text);
        if (showOnUI) lblProgress.setText(text);
    }

    /**
     * Created on the main thread; Startup.setApplicationEnvironment posts Progress strings here
     * from the worker thread, so lblProgress is only touched on the main thread.
     */
    private Handler handlerShowProgress = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = msg.getData().getString("Progress");
            showProgress(text, true);
        }
    };

    private class taskGetAppSettings extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            showProgress(Lang.START_APP_SETTING, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppSettings.updateFromServer();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Settings are checked first: an empty ResellerId after updateFromServer counts as a
            // failed fetch and ends the app.
            if (AppSettings.ResellerId.isEmpty()) {
                Utils.showDialog(ActivitySplashScreen.this, Lang.GEN_INVALID_SERVER_RESPONSE, Lang.GEN_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Utils.ExitApp();
                    }
                }, "", null);
            } else if (UserPref.getClientId().equals("") || UserPref.getClientKey().equals("")) {
                // A missing client id or key means no earlier sign-in, so the user goes to login
                // and the splash closes.
                Logging.logInfo("ActivitySplashScreen.taskGetAppSettings.onPostExecute", "User not logged in, seding to login");
                Intent activityLogin = new Intent(ActivitySplashScreen.this, ActivityLogin.class);
                ActivitySplashScreen.this.startActivity(activityLogin);
                ActivitySplashScreen.this.finish();
            } else {
                showProgress(Lang.START_USER_INFO, true);
                new taskSetApplication().execute();
            }
        }
    }

    private class taskSetApplication extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return Startup.setApplicationEnvironment(ActivitySplashScreen.this.handlerShowProgress);
        }

        protected void onPostExecute(Integer result) {
            // 1 opens the home screen; -1 sends the user back to login after the dialog; any other
            // value exits the app.
            if (result == 1) {
                Logging.logInfo("ActivitySplashScreen.taskSetApplication.onPostExecute", "Starting Home Activity");
                Intent activityHome = new Intent(ActivitySplashScreen.this, ActivityHome.class);
                ActivitySplashScreen.this.startActivity(activityHome);
                ActivitySplashScreen.this.finish();
            } else if (result == -1)
                Utils.showDialog(ActivitySplashScreen.this, Lang.LOGIN_MSG_CALLSETUPREQFAILED, Lang.GEN_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent activityLogin = new Intent(ActivitySplashScreen.this, ActivityLogin.class);
                        ActivitySplashScreen.this.startActivity(activityLogin);
                        dialog.dismiss();
                        ActivitySplashScreen.this.finish();
                    }
                }, "", null);
            else
                Utils.showDialog(ActivitySplashScreen.this, Lang.GEN_NOSERVER_CHECKINTERNET, Lang.GEN_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Utils.ExitApp();
                    }
                }, "", null);
        }
    }
}
