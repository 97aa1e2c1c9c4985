/*
 * Runs the two-step phone sign-in: the user enters a mobile number, the server either sends a
 * passcode or answers at once, and a second submission with the passcode completes setup. One
 * button serves both steps, and whether the passcode field is shown decides which request it
 * sends. Each network call runs in an AsyncTask that opens the shared progDialog, parses the XML
 * reply and returns a result code that onPostExecute turns into a dialog, a view change or the
 * next task. When a passcode is sent, the SMS retriever can fill it in and submit it through
 * SmsReceived. A successful setup stores the credentials, then taskSetApplication prepares the app
 * and opens ActivityHome.
 */
package ca.pelvoria.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import ca.pelvoria.R;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileAPI;
import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Process.Startup;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;

public class ActivityLogin extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
     * tearing down an older screen does not clear a newer screen's handle.
     */
    public static ActivityLogin loginInstance;
    private LinearLayout ll_main;
    private Button btnLogin;
    private TextInputLayout tlMobileNumber;
    private TextInputEditText txtMobileNumber;
    private TextInputLayout tlPassCode;
    private TextInputEditText txtPassCode;
    private Button btnPinCallBack;
    private TextView lblVersion;
    private TextView lblCopyRight;
    private ProgressDialog progDialog;
    /**
     * Counts every valid activation and passcode submission together; the activation branch
     * disables the number field once it passes 2.
     */
    private int passcodeCount = 0;
    /**
     * Number of call-back PIN requests made; after two the call-back button stays hidden.
     */
    private int callbackCount = 0;

    /**
     * Created on the main thread, so messages are handled there; taskSetApplication hands it to
     * Startup.setApplicationEnvironment, which sends bundles with a Progress string that go into
     * progDialog, already opened by that task's onPreExecute.
     */
    private Handler handlerShowProgress = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = msg.getData().getString("Progress");
            progDialog.setMessage(text);
            Logging.logDebug("ActivityLogin.handlerShowProgress", text);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginInstance = this;
        setLayoutElements();
        // Start in the number-entry step; this needs the views bound by setLayoutElements, so the
        // order matters.
        togglePasscodeView(false);
        setListeners();
        FireBase_Analytics.setScreen(this, "Login", this.getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The SMS listener reaches this screen through loginInstance only while it exists.
        if (loginInstance == this) loginInstance = null;
    }

    protected void setLayoutElements() {
        ll_main = (LinearLayout) findViewById(R.id.ll_main);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        tlMobileNumber = (TextInputLayout) findViewById(R.id.tlMobileNumber);
        txtMobileNumber = (TextInputEditText) findViewById(R.id.txtMobileNumber);
        tlPassCode = (TextInputLayout) findViewById(R.id.tlPassCode);
        txtPassCode = (TextInputEditText) findViewById(R.id.txtPassCode);
        btnPinCallBack = (Button) findViewById(R.id.btnPinCallBack);
        lblVersion = (TextView) findViewById(R.id.lblVersion);
        lblCopyRight = (TextView) findViewById(R.id.lblCopyRight);

        ll_main.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
        btnLogin.setBackgroundColor(UiColors.getColor(UiColors.LOGIN_BUTTON));
        btnLogin.setText(Lang.LOGIN_BTN_LOGIN);
        tlMobileNumber.setHint(Lang.LOGIN_LBL_ENTERMOBILE);
        tlPassCode.setHint(Lang.LOGIN_LBL_ENTER_CODE_SENT);
        lblVersion.setText(App.version);
        // The HTML entity &copy; is swapped for the © character because the TextView shows plain
        // text.
        lblCopyRight.setText(AppSettings.CopyRight.replace("&copy;", "\u00a9"));
        readPhoneNumber();
    }

    /**
     * Fills the number from the SIM when the permission is held; otherwise asks for it, and the
     * answer comes back to onRequestPermissionsResult.
     */
    private void readPhoneNumber() {
        if (AppPermissions.hasPermissions(AppPermissions.PermissionContext.LOGIN_READ_NUMBER))
            txtMobileNumber.setText(Network.getSimPhoneNo());
        else
            AppPermissions.getPermission(this, AppPermissions.PermissionContext.LOGIN_READ_NUMBER, "ActivityLogin.readPhoneNumber");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; when it is granted, the loop refills the number for
        // any phone permission in the request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logging.logDebug("ActivityLogin.onRequestPermissionsResult.doInBackground", "Permission(s) granted: " + TextUtils.join(", ", permissions));
            for (String permission : permissions)
                switch (permission) {
                    case Manifest.permission.READ_PHONE_STATE:
                    case Manifest.permission.READ_PHONE_NUMBERS:
                        txtMobileNumber.setText(Network.getSimPhoneNo());
                        break;
                }
        } else {
            Logging.logDebug("ActivityLogin.onRequestPermissionsResult.doInBackground", "Permission(s) denied: " + TextUtils.join(", ", permissions));
        }
    }

    /**
     * True switches to the passcode step: clears, enables and focuses the field, labels the button
     * for login and offers call-back while fewer than two were made. False returns to the number
     * step and hides both.
     */
    protected void togglePasscodeView(Boolean isPasscodeVisible) {
        if (isPasscodeVisible) {
            tlPassCode.setVisibility(View.VISIBLE);
            txtPassCode.setText("");
            txtPassCode.setEnabled(true);
            txtPassCode.requestFocus();
            txtPassCode.setImeActionLabel(
                    Lang.LOGIN_BTN_LOGIN, EditorInfo.IME_ACTION_DONE);
            btnLogin.setText(Lang.LOGIN_BTN_LOGIN);
            if (callbackCount < 2) btnPinCallBack.setVisibility(View.VISIBLE);
        } else {
            tlPassCode.setVisibility(View.GONE);
            txtPassCode.setEnabled(false);
            txtPassCode.setText("");
            txtMobileNumber.setImeActionLabel(
                    Lang.LOGIN_BTN_ACTIVATE, EditorInfo.IME_ACTION_DONE);
            btnLogin.setText(Lang.LOGIN_BTN_ACTIVATE);
            btnPinCallBack.setVisibility(View.GONE);
        }
    }

    protected void setListeners() {
        txtMobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit of the number while the passcode step is open drops back to the number
                // step, so the next press asks for a new passcode instead of sending the old
                // step's one.
                if (txtPassCode.isEnabled())
                    togglePasscodeView(false);
            }
        });

        // The keyboard's Done key on either field acts like pressing the login button, so it goes
        // through the same network and format checks.
        TextView.OnEditorActionListener onAction = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btnLogin.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        };
        txtMobileNumber.setOnEditorActionListener(onAction);
        txtPassCode.setOnEditorActionListener(onAction);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent while offline; the dialog's button only closes it.
                if (!Network.isConnected()) {
                    Utils.showDialog(ActivityLogin.this, Lang.GEN_NETWORKNOTAVAILABLE, Lang.GEN_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, "", null);
                } else if (tlPassCode.getVisibility() == View.GONE) {
                    // The match runs on the untrimmed text and needs digits only. The second
                    // alternative accepts any nine or more digits, so 4165551234 and 123456789
                    // pass, while 12345678 or 416-555-1234 fail.
                    Pattern pattern_Phone = Pattern.compile("^(1?([2-9][0-9]{2}[2-9][0-9]{6})|(([0-9]{9})([0-9])*))$");
                    if (pattern_Phone.matcher(txtMobileNumber.getText()).matches()) {
                        // Activation request, sent with an empty passcode; once passcodeCount,
                        // which passcode submissions also raise, passes 2, the number field is
                        // disabled.
                        passcodeCount++;
                        new taskClientSetup().execute(txtMobileNumber.getText().toString().trim(), "");
                        if (passcodeCount > 2)
                            txtMobileNumber.setEnabled(false);
                    } else
                        txtMobileNumber.setError(Lang.LOGIN_PHONENO_INVLID);
                } else {
                    // Passcode step: 4 to 8 digits, e.g. 4821 passes and 123 fails. The number is
                    // sent again together with the passcode.
                    Pattern pattern_Passcode = Pattern.compile("^[0-9]{4,8}$");
                    if (pattern_Passcode.matcher(txtPassCode.getText()).matches()) {
                        passcodeCount++;
                        new taskClientSetup().execute(txtMobileNumber.getText().toString().trim(), txtPassCode.getText().toString().trim());
                    } else
                        txtPassCode.setError(Lang.LOGIN_MSG_ENTERPASSCODE);
                }
            }
        });

        btnPinCallBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Network.isConnected()) {
                    // Call-back request for the current number; the second click hides the button,
                    // and togglePasscodeView will not show it again.
                    new taskPinByCallBack().execute(txtMobileNumber.getText().toString().trim());
                    callbackCount++;
                    if (callbackCount > 1) btnPinCallBack.setVisibility(View.GONE);
                } else
                    Utils.showToast(Lang.GEN_NETWORKNOTAVAILABLE);
            }
        });
    }

    /**
     * Asks Google Play services to watch for the passcode SMS; the listeners only log whether
     * watching began, and the PIN arrives later through SmsReceived.
     */
    protected void startSmsRetriever() {
        Logging.logDebug("ActivityLogin.SmsRetriever", "Starting Retriever");
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logging.logDebug("ActivityLogin.SmsRetriever.addOnSuccessListener", "Listening for SMS started successfully");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logging.logError("ActivityLogin.SmsRetriever.addOnFailureListener", e);
            }
        });
    }

    /**
     * Expects at least two double quotes: with none, the second substring gets end index -1 and
     * throws. For example, the text Your code is "4821" leaves 4821.
     */
    public void SmsReceived(String SMS) {
        // The PIN is the text between the first pair of double quotes
        SMS = SMS.substring(SMS.indexOf("\"") + 1);
        SMS = SMS.substring(0, SMS.indexOf("\""));
        Logging.logDebug("ActivityLogin.SmsReceived", "PIN found");
        txtPassCode.setText(SMS);
        // The Timer runs off the main thread, so the click is posted back to it; with the passcode
        // step open, the click submits the filled PIN after a 150 ms delay.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                ActivityLogin.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showToast(Lang.LOGIN_MSG_PASSCODE_RECEIVED);
                        btnLogin.performClick();
                    }
                });
            }
        }, 150L);
    }

    /**
     * Asks the server to phone the user with the PIN. An exception, an unparsable reply or one
     * without ResultId becomes the single-item result -1; otherwise the pair is ResultId and
     * ResultStr, and ResultStr is shown whatever the id.
     */
    private class taskPinByCallBack extends AsyncTask<String, Void, String[]> {
        protected void onPreExecute() {
            progDialog = ProgressDialog.show(ActivityLogin.this, "", Lang.GEN_PLEASE_WAIT, true);
        }

        protected String[] doInBackground(String... params) {
            try {
                String serverResponse = MobileAPI.GetPinByCallback(params[0]);
                Logging.logDebug("ActivityLogin.taskPinByCallBack.doInBackground", "Server Response: " + serverResponse);
                Document doc = Utils.getXmlDocument(serverResponse);
                if (doc != null) {
                    if (doc.getElementsByTagName("ResultId").getLength() > 0)
                        return new String[]{doc.getElementsByTagName("ResultId").item(0).getTextContent(), doc.getElementsByTagName("ResultStr").item(0).getTextContent()};
                    else
                        return new String[]{"-1"};
                } else
                    return new String[]{"-1"};
            } catch (Exception e) {
                Logging.logError("ActivityLogin.taskPinByCallBack.doInBackground", e);
                return new String[]{"-1"};
            }
        }

        protected void onPostExecute(String[] resultSet) {
            progDialog.dismiss();
            switch (resultSet[0]) {
                case "-1":
                    Utils.showDialog(ActivityLogin.this, Lang.GEN_NOSERVER_CHECKINTERNET);
                    break;
                default:
                    Utils.showDialog(ActivityLogin.this, resultSet[1]);
                    break;
            }
        }
    }

    /**
     * params[0] is the number and params[1] the passcode, empty on the activation request; the
     * device token from UserPref goes with both.
     */
    private class taskClientSetup extends AsyncTask<String, Void, String[]> {
        protected void onPreExecute() {
            progDialog = ProgressDialog.show(ActivityLogin.this, "", Lang.GEN_PLEASE_WAIT, true);
        }

        protected String[] doInBackground(String... params) {
            try {
                String serverResponse = MobileAPI.ClientSetup(params[0], params[1], UserPref.getGcmDeviceToken());
                // The response carries the account credentials, so its body is not logged
                Logging.logDebug("ActivityLogin.taskClientSetup.doInBackground", "Server Response received");
                Document doc = Utils.getXmlDocument(serverResponse);
                if (doc != null) {
                    // Local codes: -2 for a parsable reply without ResultId, -1 for an unparsable
                    // one and 0 for an exception; otherwise the server's ResultId and Result text
                    // are returned as a pair.
                    if (doc.getElementsByTagName("ResultId").getLength() > 0) {
                        String result_Id = doc.getElementsByTagName("ResultId").item(0).getTextContent();
                        String result_Message = doc.getElementsByTagName("Result").item(0).getTextContent();
                        // ResultId 1 means setup succeeded: the number, the passcode (empty if
                        // activation succeeded at once) and the returned Username, Password and
                        // LineNo are saved here on the worker thread, before onPostExecute starts
                        // taskSetApplication.
                        if (result_Id.equals("1")) {
                            UserPref.setRegisteredNo(params[0]);
                            UserPref.setLoginPin(params[1]);
                            UserPref.setUserName(doc.getElementsByTagName("Username").item(0).getTextContent());
                            UserPref.setUserPwd(doc.getElementsByTagName("Password").item(0).getTextContent());
                            UserPref.setLineNo(doc.getElementsByTagName("LineNo").item(0).getTextContent());
                            FireBase_Analytics.sendLogin(params[0]);
                        }
                        return new String[]{result_Id, result_Message};
                    } else
                        return new String[]{"-2"};
                } else
                    return new String[]{"-1"};
            } catch (Exception e) {
                Logging.logError("ActivityLogin.taskClientSetup.doInBackground", e);
                return new String[]{"0"};
            }
        }

        protected void onPostExecute(String[] resultSet) {
            progDialog.dismiss();
            switch (resultSet[0]) {
                case "1":
                    new taskSetApplication().execute();
                    break;
                case "-2":
                    Utils.showDialog(ActivityLogin.this, Lang.GEN_INVALID_SERVER_RESPONSE);
                    break;
                case "-1":
                    Utils.showDialog(ActivityLogin.this, Lang.GEN_NOSERVER_CHECKINTERNET);
                    break;
                // ResultId 2: the server sent a passcode, so show the passcode step and start
                // listening for its SMS.
                case "2":
                    Utils.showToast(ActivityLogin.this, resultSet[1]);
                    togglePasscodeView(true);
                    startSmsRetriever();
                    break;
                case "4":
                    Utils.showDialog(ActivityLogin.this, resultSet[1]);
                    break;
                // Covers 0 and any other server id; only server ids carry a message.
                default:
                    // An exception result has no message part
                    Utils.showDialog(ActivityLogin.this, resultSet.length > 1 ? resultSet[1] : Lang.GEN_NOSERVER_CHECKINTERNET);
                    break;
            }
        }
    }

    /**
     * Runs the shared startup with this screen's progress handler: 1 opens the home screen and
     * closes login, -1 reports that the setup request failed and keeps the user here, and any
     * other value exits the app once the dialog is closed.
     */
    private class taskSetApplication extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            progDialog = ProgressDialog.show(ActivityLogin.this, "", Lang.GEN_PLEASE_WAIT, true);
        }

        protected Integer doInBackground(Void... params) {
            return Startup.setApplicationEnvironment(ActivityLogin.this.handlerShowProgress);
        }

        protected void onPostExecute(Integer result) {
            progDialog.dismiss();
            if (result == 1) {
                Logging.logInfo("ActivitySplashScreen.processSetApplication.onPostExecute", "Starting Home Activity");
                Intent activityHome = new Intent(ActivityLogin.this, ActivityHome.class);
                ActivityLogin.this.startActivity(activityHome);
                ActivityLogin.this.finish();
            } else if (result == -1)
                Utils.showDialog(ActivityLogin.this, Lang.LOGIN_MSG_CALLSETUPREQFAILED);
            else
                Utils.showDialog(ActivityLogin.this, Lang.GEN_NOSERVER_CHECKINTERNET, Lang.GEN_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Utils.ExitApp();
                    }
                }, "", null);
        }
    }
}
