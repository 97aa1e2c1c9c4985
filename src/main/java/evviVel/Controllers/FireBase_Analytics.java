/*
 * Wraps one lazily created Firebase Analytics instance and sends app events through it: content
 * selection, screen views, calls, VoIP registration, login, purchase, payment info and invites.
 * Each sender builds a Bundle of string parameters and logs the event. All senders except
 * sendEvent catch and log exceptions instead of throwing. The user id is set to the registered
 * number only when analytics() creates the instance itself, so calling Init first means this class
 * never sets it.
 */
package evviVel.Controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import evviVel.Preferences.App;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;

public class FireBase_Analytics {
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static String TAG = "FireBase_Analytics";

    /**
     * Creates the shared instance from the given context if none exists yet; it does not set the
     * user id.
     */
    public static void Init(Context ctx) {
        if(mFirebaseAnalytics == null)
        {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        }
    }

    /**
     * Every sender goes through here. Creating the instance from App.context also sets the user id
     * to the registered number when that number is non-empty.
     */
    private static FirebaseAnalytics analytics() {
        if(mFirebaseAnalytics == null)
        {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.context);
            if (!UserPref.getRegisteredNo().isEmpty())
                mFirebaseAnalytics.setUserId(UserPref.getRegisteredNo());
        }

        return mFirebaseAnalytics;
    }

    /**
     * Logs a select-content event; there is no try block, so a failure reaches the caller.
     */
    public static void sendEvent(String itemId, String itemName, String contentType)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,contentType);
        analytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Passes the activity and both names straight to setCurrentScreen; errors are logged.
     */
    public static void setScreen(Activity currentclass, String screenName, String screenClass)
    {
        try {
            analytics().setCurrentScreen(currentclass, screenName, screenClass);
            Logging.logInfo(TAG + ".setScreen", "Screen Name sent: " + screenName);
        } catch (Exception ex) {
            Logging.logError(TAG + ".setScreen", ex);
        }
    }

    /**
     * Empty number or access number fields are left out of the bundle, and a null one throws
     * NullPointerException before logging. callTypeId is sent as a string.
     */
    public static void setCall(String action, String callType, int callTypeId, String callNo, String accessNo)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Action", action);
        bundle.putString("CallType",callType);
        bundle.putString("CallTypeId", String.valueOf(callTypeId));

        if(!callNo.isEmpty()) {
            bundle.putString("PhoneNo", callNo);
        }

        if(!accessNo.isEmpty()) {
            bundle.putString("AccessNo", accessNo);
        }

        try {
            analytics().logEvent("call", bundle);
            Logging.logDebug(TAG + ".setCall", "Call event sent: " + callType + "  action:" + action);
        } catch (Exception ex) {
            Logging.logError(TAG + ".setCall", ex);
        }
    }

    /**
     * Server and user are read from the stored SIP proxy and registered number at the time of the
     * call.
     */
    public static void setVoipRegister(String action, String event)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Action", action);
        bundle.putString("Event", event);
        bundle.putString("Server", UserPref.getSipProxy());
        bundle.putString("User", UserPref.getRegisteredNo());

        try {
            analytics().logEvent("voip", bundle);
            Logging.logDebug(TAG + ".setVoipRegister", "Voip registration action: " + action + "  event:" + event +  "  server:" + UserPref.getSipProxy());
        } catch (Exception ex) {
            Logging.logError(TAG + ".setVoipRegister", ex);
        }
    }

    /**
     * Sends the registered number as the CONTENT parameter, with the method fixed to Phone number.
     */
    public static void sendLogin(String RegisteredNo)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "Phone number");
        bundle.putString(FirebaseAnalytics.Param.CONTENT, RegisteredNo);

        try {
            analytics().logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
            Logging.logDebug(TAG + ".sendLogin", "Successful Login of Registered No:" + RegisteredNo);
        } catch (Exception ex) {
            Logging.logError(TAG + ".sendLogin", ex);
        }
    }

    /**
     * Value and tax are put into the bundle as strings, not numbers.
     */
    public static void sendPurchase(String content_type, String currency, String value, String tax)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        bundle.putString(FirebaseAnalytics.Param.VALUE, value);
        bundle.putString(FirebaseAnalytics.Param.TAX, tax);

        try {
            analytics().logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
            Logging.logInfo(TAG + ".sendPurchase", "Purchase Successful: " + content_type);
        } catch (Exception ex) {
            Logging.logError(TAG + ".sendPurchase", ex);
        }
    }

    /**
     * Logs the event with no parameters.
     */
    public static void addPaymentInfo()
    {
        try {
            analytics().logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, null);
            Logging.logInfo(TAG + ".addPaymentInfo", "Payment Info Added");
        } catch (Exception ex) {
            Logging.logError(TAG + ".addPaymentInfo", ex);
        }
    }

    /**
     * The deducted amount is sent as the VALUE parameter of a generate-lead event.
     */
    public static void inviteFriends(String deductedAmount)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, deductedAmount);

        try {
            analytics().logEvent(FirebaseAnalytics.Event.GENERATE_LEAD, bundle);
            Logging.logInfo(TAG + ".inviteFriends", "Friends Invited");
        } catch (Exception ex) {
            Logging.logError(TAG + ".inviteFriend", ex);
        }
    }

    /**
     * Sends a view-item event with a fixed item id of 3, category ScreenView and content type
     * ScreenName, so only the item name changes from screen to screen.
     */
    public static void viewScreen(String ScreenName)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "3");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, ScreenName);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ScreenView");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ScreenName");

        try {
            analytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            Logging.logInfo(TAG + ".viewScreen", "Screen Name sent: " + ScreenName);
        } catch (Exception ex) {
            Logging.logError(TAG + ".viewScreen", ex);
        }
    }
}
