/*
 * Receives a broadcast and compares its action with the incoming-call action string from
 * resources. On a match it re-targets the same intent, with its extras, to ActivityVoipCall with
 * action "Receive" and starts that screen; any other action is only logged.
 */
package ca.pelvoria.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ca.pelvoria.Activities.ActivityVoipCall;
import ca.pelvoria.R;

import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;

// Detects Incoming Voip Calls
public class IncomingCallReceiver extends BroadcastReceiver {
    String moduleName = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Logging.logInfo(moduleName,"Incoming VoIP Call Broadcast Received. Action: " + action);

        try {
            // A null action throws here, and the catch below only logs it.
            if (action.equals(context.getResources().getString(R.string.IncommingCallIntent))) {
                Logging.logInfo(moduleName,"Incoming Call!");

                UserPref.Init();
                intent.setClass(context, ActivityVoipCall.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a receiver
                // Context rather than from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("Receive");
                context.startActivity(intent);
            }
            else {
                Logging.logDebug(moduleName,"VoIP call error: unknown action");
            }
        }
        catch (Exception ex) {
            Logging.logError(moduleName, ex);
        }
    }
}
