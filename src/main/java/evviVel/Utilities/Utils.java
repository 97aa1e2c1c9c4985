package evviVel.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import ca.pelvoria.Activities.ActivityLogin;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import evviVel.Preferences.App;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;

/**
 * Static helpers shared by the screens: dialogs and toasts, XML parsing, phone number and amount
 * formatting, and a few app-level actions (logout, exit, Play Store).
 */
public class Utils
{
    /**
     * Only static members; no instances are made.
     */
    private Utils() {}

    //region ..........Validation patterns..........
    // All are whole-string patterns for String.matches, passed around as String.

    /** 13 to 19 digits, no separators. */
    public static final String PATTERN_CREDIT_CARD = "^[0-9]{13,19}$";

    /** Letters, spaces and . ' - with at least one letter, so an empty name fails. */
    public static final String PATTERN_NAME = "^(?=.*\\p{L})[\\p{L} .'-]+$";

    /** Letters, digits, spaces and # . , ' / - with at least one letter or digit. */
    public static final String PATTERN_ADDRESS = "^(?=.*[\\p{L}0-9])[\\p{L}0-9 #.,'/-]+$";

    /** Canadian "A1A 1A1" (space optional) or US "12345" / "12345-6789". */
    public static final String PATTERN_POSTAL_ZIP = "^([A-Za-z][0-9][A-Za-z] ?[0-9][A-Za-z][0-9]|[0-9]{5}(-[0-9]{4})?)$";

    /**
     * String.matches needs the whole string to match, so this platform pattern needs no anchors of
     * its own.
     */
    public static final String PATTERN_EMAIL = Patterns.EMAIL_ADDRESS.pattern();

    /**
     * Digits-only numbers: an optional leading 1 plus a 10-digit North American number, or 011/00
     * followed by at least 9 digits. Same expression as the message screen's check.
     */
    public static final String PATTERN_PHONE_NO = "^(1?([2-9][0-8][0-9][2-9][0-9]{6})|((011|00)([0-9]{9})([0-9])*))$";
    //endregion

    public interface DelayedRunInterface
    {
        /**
         * Called on the main thread, and only while the activity given to RunOnUiAfterDelay is
         * neither finishing nor destroyed.
         */
        void onDelayedRun();
    }

    //region ..........XML..........

    /**
     * Parses an XML string without namespaces. Returns null for null, empty or unparseable input
     * and never throws. A new parser is made per call, so it is safe from any thread.
     */
    public static Document getXmlDocument(String xml)
    {
        if (xml == null)
            return null;

        // trim does not remove U+FEFF, so whitespace is cut both before and after the mark is
        // dropped.
        String content = xml.trim();
        // A byte order mark before the root would make the parser fail.
        if (content.startsWith("\uFEFF"))
            content = content.substring(1).trim();
        // Input that is only whitespace or only the mark ends here as null, not as a logged parse
        // error.
        if (content.isEmpty())
            return null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespaces, element names are the raw tag names with any prefix, so
            // getElementsByTagName callers use the literal tag.
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(silentErrorHandler);
            return builder.parse(new InputSource(new StringReader(content)));
        } catch (Exception ex) {
            Logging.logError("Utils.getXmlDocument", "Could not parse XML (" + content.length() + " chars): " + ex.getMessage());
            return null;
        }
    }

    // Keeps the parser from printing "[Fatal Error]" lines; fatal errors still throw.
    private static final ErrorHandler silentErrorHandler = new ErrorHandler()
    {
        public void warning(SAXParseException exception) {}

        public void error(SAXParseException exception) {}

        public void fatalError(SAXParseException exception) throws SAXParseException
        {
            throw exception;
        }
    };
    //endregion

    //region ..........Dialogs, toasts and progress..........

    /**
     * Message box with the app name as title and a single OK that closes it. Safe to call from a
     * worker thread.
     */
    public static void showDialog(Context ctx, String message)
    {
        // Icon 0 and an empty neutral text leave both out, so this is one OK button and nothing
        // else.
        showDialog(ctx, App.Name, message, Lang.GEN_OK, null, "", null, 0, "", null);
    }

    /**
     * A button is added only when its text is non-empty, so ("", null) means no negative button; a
     * null listener gives a button that only closes the dialog.
     */
    public static void showDialog(Context ctx, String message, String positiveText, DialogInterface.OnClickListener positive,
                                  String negativeText, DialogInterface.OnClickListener negative)
    {
        showDialog(ctx, App.Name, message, positiveText, positive, negativeText, negative, 0, "", null);
    }

    /**
     * Full form. iconResId 0 means no icon; the neutral button appears only with a non-empty text.
     * The dialog is always shown on the main thread: callers on the UI thread get it at once,
     * callers on worker threads have it posted to the main looper.
     */
    public static void showDialog(final Context ctx, final String title, final String message,
                                  final String positiveText, final DialogInterface.OnClickListener positive,
                                  final String negativeText, final DialogInterface.OnClickListener negative,
                                  final int iconResId,
                                  final String neutralText, final DialogInterface.OnClickListener neutral)
    {
        // A missing context drops the dialog; the message goes to the log so it is not lost
        // entirely.
        if (ctx == null) {
            Logging.logError("Utils.showDialog", "No context to show: " + message);
            return;
        }

        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // Checked inside the runnable, because a posted dialog may run after its
                    // activity has gone.
                    if (ctx instanceof Activity && ((Activity) ctx).isDestroyed()) {
                        Logging.logDebug("Utils.showDialog", "Activity destroyed, not showing: " + message);
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    if (!isNullOrEmpty(title))
                        builder.setTitle(title);
                    builder.setMessage(message);
                    if (iconResId != 0)
                        builder.setIcon(iconResId);

                    // AlertDialog buttons close the dialog after their listener runs, so a null
                    // listener makes a plain dismiss button.
                    if (!isNullOrEmpty(positiveText))
                        builder.setPositiveButton(positiveText, positive);
                    if (!isNullOrEmpty(negativeText))
                        builder.setNegativeButton(negativeText, negative);
                    if (!isNullOrEmpty(neutralText))
                        builder.setNeutralButton(neutralText, neutral);

                    builder.show();
                } catch (Exception ex) {
                    // e.g. BadTokenException when the activity's window is already gone
                    Logging.logError("Utils.showDialog", ex);
                }
            }
        });
    }

    /**
     * Single-choice list; the listener's "which" is the index of the item picked.
     */
    public static void showOptionDialog(final Context ctx, final String title, final String[] items, final DialogInterface.OnClickListener listener)
    {
        // Unlike showDialog, a null context is dropped without logging.
        if (ctx == null)
            return;

        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // There is no destroyed check here; a window that is gone surfaces as an
                    // exception and is only logged.
                    new AlertDialog.Builder(ctx)
                            .setTitle(title)
                            .setItems(items, listener)
                            .show();
                } catch (Exception ex) {
                    Logging.logError("Utils.showOptionDialog", ex);
                }
            }
        });
    }

    public static void showToast(String message)
    {
        showToast(App.context, message);
    }

    /**
     * Multi-line messages stay on screen longer.
     */
    public static void showToast(final Context ctx, final String message)
    {
        // A null context falls back to the application context; with neither, nothing is shown.
        final Context c = (ctx != null) ? ctx : App.context;
        if (c == null)
            return;

        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    int length = (message != null && message.contains("\n")) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                    Toast.makeText(c, message, length).show();
                } catch (Exception ex) {
                    Logging.logError("Utils.showToast", ex);
                }
            }
        });
    }

    /**
     * Shows and returns an indeterminate "Please Wait..." dialog. Never null: if it cannot be shown,
     * an unshown dialog is returned, so the callers' isShowing()/dismiss() stay safe.
     */
    public static ProgressDialog showProgress(Context ctx)
    {
        try {
            return ProgressDialog.show(ctx, "", Lang.GEN_PLEASE_WAIT, true);
        } catch (Exception ex) {
            Logging.logError("Utils.showProgress", ex);
            // This dialog is never shown; callers may still call dismiss on it.
            return new ProgressDialog(ctx != null ? ctx : App.context);
        }
    }

    private static void runOnMainThread(Runnable r)
    {
        // On the main thread r runs before this returns. From other threads it runs later, so
        // callers must not expect the dialog to exist yet.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }

    private static boolean isNullOrEmpty(String s)
    {
        return (s == null || s.isEmpty());
    }
    //endregion

    //region ..........Phone numbers..........

    /**
     * Digits only, ready to dial. A leading "+1" becomes "1" and any other leading "+" becomes the
     * "011" international prefix, the convention used when picking contacts. Examples:
     * "+1 (416) 555-0123" gives "14165550123", "+44 20 7946 0000" gives "011442079460000",
     * "416.555.0123" gives "4165550123". Null or empty gives "".
     */
    public static String cleanPhoneNo(String phone)
    {
        if (phone == null)
            return "";

        try {
            // Any '+' survives this step, not only a leading one.
            String cleaned = phone.replaceAll("[^0-9+]", "");
            // Tested before the general '+' case, otherwise "+1..." would become "0111...".
            if (cleaned.startsWith("+1"))
                cleaned = "1" + cleaned.substring(2);
            else if (cleaned.startsWith("+"))
                cleaned = "011" + cleaned.substring(1);

            // Drops any '+' that was not leading, e.g. "1+2" gives "12".
            return cleaned.replaceAll("[^0-9]", "");
        } catch (Exception ex) {
            Logging.logError("Utils.cleanPhoneNo", ex);
            return "";
        }
    }

    /**
     * Display form of a number, e.g. "+14165550123" gives "+1 416-555-0123". Only separators are
     * added, so cleanPhoneNo of the result equals cleanPhoneNo of the input. Falls back to the
     * number as given.
     */
    public static String FormatPhoneNo(String phone)
    {
        if (phone == null)
            return "";

        try {
            // Uses the country of the device locale; a result whose digits differ from the input's
            // is discarded.
            String formatted = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
            if (formatted != null && !formatted.isEmpty() && cleanPhoneNo(formatted).equals(cleanPhoneNo(phone)))
                return formatted;
        } catch (Exception ex) {
            Logging.logError("Utils.FormatPhoneNo", ex);
        }
        // Input that cannot be formatted comes back unchanged, not cleaned.
        return phone;
    }
    //endregion

    //region ..........Lists for spinners..........

    private static final int[] STANDARD_AMOUNTS = {5, 10, 15, 20, 25, 50, 75, 100, 150, 200, 250, 300, 500};

    /**
     * Payment amounts between UserPref's minimum and maximum payment, formatted with a dot decimal
     * separator so Float.valueOf parses each entry, e.g. {"5.00", "10.00", ... "100.00"} for the
     * defaults 0 and 100. Never empty: when no standard amount fits, the minimum alone is returned.
     */
    public static String[] getAmountList()
    {
        // Used when UserPref cannot be read. parseFloat never throws, so only the UserPref calls
        // can reach the catch.
        float min = 0f;
        float max = 100f;
        try {
            min = parseFloat(UserPref.getMinPayment());
            float parsedMax = parseFloat(UserPref.getMaxPayment());
            // A max of zero or less, including an unreadable one, keeps the default 100.
            if (parsedMax > 0)
                max = parsedMax;
        } catch (Exception ex) {
            Logging.logError("Utils.getAmountList", ex);
        }

        List<String> amounts = new ArrayList<>();
        for (int amount : STANDARD_AMOUNTS) {
            // Both ends are inclusive: with min 10 and max 50 the list is 10, 15, 20, 25, 50.
            if (amount >= min && amount <= max)
                amounts.add(toCurrency(amount));
        }

        // E.g. min 0 and max 3 gives {"3.00"}; min 600 and max 1000 gives {"600.00"}.
        if (amounts.isEmpty())
            amounts.add(toCurrency(min > 0 ? min : max));

        return amounts.toArray(new String[0]);
    }

    /**
     * Four-digit years in ascending order from yearsBack years ago to yearsForward years ahead; in
     * 2025, (1, 12) gives "2024" ... "2037".
     */
    public static String[] getYearsList(int yearsBack, int yearsForward)
    {
        // The year comes from the device's default time zone and calendar.
        int current = Calendar.getInstance().get(Calendar.YEAR);
        // Negative counts count as 0, so the list always holds at least the current year.
        int first = current - Math.max(0, yearsBack);
        int last = current + Math.max(0, yearsForward);

        // yearsBack + yearsForward + 1 entries, e.g. 14 for (1, 12).
        String[] years = new String[last - first + 1];
        for (int i = 0; i < years.length; i++) {
            years[i] = String.valueOf(first + i);
        }
        return years;
    }
    //endregion

    //region ..........Numbers, money and dates..........

    /** Two decimals with a dot, e.g. 12.5 gives "12.50". */
    public static String toCurrency(float v)
    {
        // Locale.US keeps the dot on devices whose locale uses a comma, so parseFloat can read the
        // text back.
        return String.format(Locale.US, "%.2f", v);
    }

    /** With the symbol: 5 gives "$5.00". */
    public static String toCurrency(float v, boolean withSymbol)
    {
        return (withSymbol ? "$" : "") + toCurrency(v);
    }

    /**
     * Lenient float parsing that never throws: "$ 12.50" and "12,50" give 12.5; null, empty or
     * anything else unparseable gives 0.
     */
    public static float parseFloat(String s)
    {
        if (s == null)
            return 0f;

        try {
            String cleaned = s.replace("$", "").replace(" ", "").trim();
            // A comma is the decimal point only when there is no dot. Next to a dot, commas are
            // grouping, so "1,234.50" gives 1234.5. Several commas without a dot, as in "1,234,5",
            // fail and give 0.
            if (cleaned.contains(",") && !cleaned.contains("."))
                cleaned = cleaned.replace(",", ".");
            else
                cleaned = cleaned.replace(",", "");

            if (cleaned.isEmpty())
                return 0f;

            float value = Float.parseFloat(cleaned);
            // Float.parseFloat accepts "NaN" and "Infinity", and overflowing input such as "1e40"
            // becomes infinite; all of these give 0.
            return (Float.isNaN(value) || Float.isInfinite(value)) ? 0f : value;
        } catch (Exception ex) {
            return 0f;
        }
    }

    /**
     * Reads the API's date format "dd-MMM-yy HH:mm:ss" (US month names), e.g. "05-Mar-24 14:03:11".
     * Never null and never throws: unreadable input gives new Date(0).
     */
    public static Date parseApiDate(String s)
    {
        if (s == null || s.trim().isEmpty())
            return new Date(0);

        try {
            // A new formatter per call, since SimpleDateFormat is not thread-safe. The text is
            // read in the default time zone, "yy" lands within 80 years before and 20 after now,
            // and text after the seconds is ignored.
            Date d = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US).parse(s.trim());
            return (d != null) ? d : new Date(0);
        } catch (Exception ex) {
            Logging.logDebug("Utils.parseApiDate", "Unreadable date: " + s);
            return new Date(0);
        }
    }

    /**
     * Time since start as "mm:ss", or "H:mm:ss" from one hour on, e.g. "03:07" or "1:02:09".
     */
    public static String GetTimeDiffString(Date start)
    {
        if (start == null)
            return "00:00";

        // A start in the future, e.g. after a clock change, shows "00:00". Example: 3729 s gives 1
        // h, 2 min, 9 s.
        long seconds = Math.max(0, (System.currentTimeMillis() - start.getTime()) / 1000);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        // Hours are not wrapped: 25 hours show as "25:00:00".
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    public static int Dp2Pixels(int dp)
    {
        // E.g. 16 dp at density 2.625 gives 42 px. App.context must be set.
        float density = App.context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
    //endregion

    //region ..........Threads and UI helpers..........

    /**
     * Thread.sleep that swallows interruption. VoipManager.WaitForRegistration also runs it on the
     * main thread, for the call screen.
     */
    public static void Sleep(long ms)
    {
        try {
            // An interrupt ends the wait early and the method still returns normally.
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            Logging.logDebug("Utils.Sleep", "Interrupted");
        }
    }

    /**
     * Runs r on the main thread after delayMs, unless the activity is gone by then.
     */
    public static void RunOnUiAfterDelay(final Activity a, final DelayedRunInterface r, long delayMs)
    {
        if (r == null)
            return;

        // Posted to the main looper, so this may be called from any thread; the activity stays
        // referenced until the delay ends.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // With a null activity r never runs.
                if (a == null || a.isFinishing() || a.isDestroyed())
                    return;
                try {
                    r.onDelayedRun();
                } catch (Exception ex) {
                    Logging.logError("Utils.RunOnUiAfterDelay", ex);
                }
            }
        }, delayMs);
    }

    public static void HideSoftKeyboard(Activity a)
    {
        if (a == null)
            return;

        try {
            View view = a.getCurrentFocus();
            // With nothing focused, the decor view supplies the window token.
            if (view == null)
                view = a.getWindow().getDecorView();

            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && view != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ex) {
            Logging.logError("Utils.HideSoftKeyboard", ex);
        }
    }
    //endregion

    //region ..........Device and app..........

    /**
     * The device owner's name from the contacts profile ("Me" card). "" when there is none, the
     * contacts permission is missing, or the query fails.
     */
    public static String getDeviceOwnerName()
    {
        Cursor cursor = null;
        try {
            // Only DISPLAY_NAME is projected, so it is column 0 below.
            cursor = App.context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null)
                    return name.trim();
            }
        } catch (Exception ex) {
            Logging.logDebug("Utils.getDeviceOwnerName", "Owner name not available: " + ex.getMessage());
        } finally {
            // finally also runs after the return inside try, so the cursor is closed on every
            // path.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        return "";
    }

    /**
     * Ends the session: every user preference is wiped, the login screen starts as a new task and
     * the calling activity finishes.
     */
    public static void Logout(Activity a)
    {
        Logging.logInfo("Utils.Logout", "Logging out");
        // Cleared first, so the preferences are already empty when the login screen starts.
        UserPref.clear();

        Context ctx = (a != null) ? a : App.context;
        Intent login = new Intent(ctx, ActivityLogin.class);
        // CLEAR_TASK works only with NEW_TASK. Together they drop the whole existing task, so Back
        // cannot return to a signed-in screen.
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(login);

        if (a != null)
            a.finish();
    }

    /**
     * Ends the app process, for when it cannot continue (no internet, bad server response).
     */
    public static void ExitApp()
    {
        Logging.logInfo("Utils.ExitApp", "Exiting application");
        // Ends the process at once: no lifecycle callbacks or finally blocks run, and anything not
        // saved is lost.
        Process.killProcess(Process.myPid());
    }

    /**
     * Opens the app's page in the Play Store app, or in the browser when the store is missing.
     */
    public static void OpenPlayStorePage(Context c)
    {
        Context ctx = (c != null) ? c : App.context;
        // The market scheme comes first. When no app handles it, startActivity throws and the web
        // page is tried; if both fail, only the errors are logged.
        for (String page : new String[]{"market://details?id=", "https://play.google.com/store/apps/details?id="}) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(page + App.PackageName));
                // Starting an activity from a context that is not an activity needs NEW_TASK.
                if (!(ctx instanceof Activity))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                return;
            } catch (Exception ex) {
                Logging.logError("Utils.OpenPlayStorePage", ex);
            }
        }
    }
    //endregion
}
