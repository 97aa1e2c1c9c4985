/*
 * Handles SMS-received broadcasts by turning each PDU in the extras into an SmsMessage. Any
 * non-empty body ending with the fixed "Txt STOP to stop" suffix goes to the login screen through
 * its static loginInstance. When the last body read contains that suffix, the ordered broadcast is
 * aborted, so lower-priority receivers do not get it.
 */
package ca.pelvoria.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import ca.pelvoria.Activities.ActivityLogin;

import evviVel.Utilities.Logging;

public class SmsListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            String messageToAbort = "";
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    // A missing "pdus" extra gives null, and reading its length throws. The catch
                    // below logs that, and the abort check still runs with an empty body.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    for (int i = 0; i < pdus.length; i++) {
                        SmsMessage msg;
                        // From API 23 the PDU format extra (3gpp or 3gpp2) is passed along; older
                        // versions use the one-argument overload.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            msg = SmsMessage.createFromPdu((byte[]) pdus[i], bundle.getString("format"));
                        } else {
                            msg = SmsMessage.createFromPdu((byte[])pdus[i]);
                        }
                        String phoneNo = msg.getOriginatingAddress();

                        messageToAbort = msg.getMessageBody();

                        if (messageToAbort.length()>0) {
                            Logging.logDebug("SmsListener.onReceive", "SMS msg received from:" + phoneNo);
                            if (messageToAbort.endsWith("Txt STOP to stop")) {
                                // tell login activity to read the code
                                ActivityLogin.loginInstance.SmsReceived(messageToAbort);

                            } else {
                                Logging.logDebug("SmsListener.onReceive", "Text not matched");
                            }
                        }
                    }
                } catch (Exception e) {
                    Logging.logError("SmsListener.onReceive", e);
                }
                // messageToAbort holds only the body of the last PDU processed, so that part alone
                // decides the abort. Here contains is used, which is looser than the endsWith test
                // in the loop.
                if (messageToAbort.contains("Txt STOP to stop")) {
                    abortBroadcast();
                }
            }
        }
    }


}
