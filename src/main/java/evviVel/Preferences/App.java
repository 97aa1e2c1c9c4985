/*
 * Starts process-wide state when the application is created. onCreate stores the application
 * context and instance in statics, then Init reads package, version, device and API credential
 * details and builds a shared query-string prefix before handing over to AppSettings.Init. Other
 * classes read these statics directly, so they hold placeholder values until Init has run, and
 * they keep earlier values if Init fails part-way. Helpers append platform and locale to that
 * prefix, cache display metrics, and create one analytics tracker that the send methods use only
 * after InitAnalytics has stored it.
 */
package evviVel.Preferences;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import ca.pelvoria.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLEncoder;
import java.util.Locale;

import evviVel.Utilities.Logging;

public class App extends Application {

    // Config Vars
    public static String PackageName = "_UNKNOWN";
    public static String Name = "_UNKNOWN";
    public static String version = "_UNKNOWN";
    /**
     * Package details for the running app, filled once in Init and used to derive version.
     */
    static PackageInfo _PackageInfo;

    // Global Vars
    public static Context context;
    /**
     * Set in onCreate before Init runs; getAppString and getApiExtParams reach instance fields
     * through it, so they throw a NullPointerException if called before onCreate.
     */
    public static App thisInstance;
    /**
     * Captured once in Init, so later configuration changes don't update it; getApiExtParams
     * appends its toString form, such as en_US.
     */
    public static Locale locale;
    /**
     * Cache that the first call to getDisplayMetrics fills.
     */
    public static DisplayMetrics DeviceDisplay;

    String AndroidVersion = "_UNKNOWN";
    String DeviceManufacturer = "_UNKNOWN";
    String DeviceModel = "_UNKNOWN";
    String Platform = "_UNKNOWN";

    // Global Resources
    private Resources _Resources;

    /**
     * Read from string resources in Init and used only to build ApiBaseParams.
     */
    private String ApiUser = "_UNKNOWN";
    private String ApiPassword = "_UNKNOWN";

    // Base Parameter String
    public static String ApiBaseParams = "";


    //--------------------------------------------------------------------------------------------------------
    // Application Events
    //--------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        Logging.logDebug("App.onCreate", "Application Created");
        // Must be set before Init, which reads resources and package data through it.
        context = getApplicationContext();
        thisInstance = this;

        Init();
    }


    private void Init() {

        try {
            Logging.logDebug("App.Init", "Initializing Application Information");

            locale = context.getResources().getConfiguration().locale;

            PackageName = context.getPackageName();
            _PackageInfo = context.getPackageManager().getPackageInfo(PackageName, 0);
            Name = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(PackageName, 0)).toString();

            // For versionName "2.1" and versionCode 15 this gives "2.1.15", which
            // AppSettings.AppVersion reads as Major 2, Middle 1 and Minor 15.
            version = _PackageInfo.versionName + "." + _PackageInfo.versionCode;

            AndroidVersion = Build.VERSION.RELEASE;
            DeviceManufacturer = Build.MANUFACTURER;
            DeviceModel = Build.MODEL;

            // Caret-separated; for manufacturer M, model N and Android release 12 this gives
            // Android^M^N^12.
            Platform = "Android^" + DeviceManufacturer + "^" + DeviceModel + "^" + AndroidVersion;

            // Assigned before the two getAppString calls below, which read it through
            // thisInstance.
            _Resources = context.getResources();

            ApiUser = getAppString(R.string.apiUser);
            ApiPassword = getAppString(R.string.apiPwd);

            // Each value is URL-encoded, so an app name such as My App is sent as My+App; every
            // getApiExtParams result starts with this prefix.
            ApiBaseParams = "APIusr=" + URLEncoder.encode(ApiUser, "UTF-8") + "&APIpwd=" + URLEncoder.encode(ApiPassword, "UTF-8") + "&AppName=" + URLEncoder.encode(Name, "UTF-8") + "&AppVer=" + URLEncoder.encode(version, "UTF-8");

            // Runs last, so AppSettings sees PackageName and context already set; its preference
            // file name is derived from PackageName when that class is first loaded.
            AppSettings.Init();

        } catch (Exception ex) {
            // Any failure skips the rest of Init, including AppSettings.Init if it has not been
            // reached yet, and leaves the remaining statics at their previous values.
            Logging.logError("App.Init", ex);
        }
    }


    //--------------------------------------------------------------------------------------------------------
    // Functions
    //--------------------------------------------------------------------------------------------------------

    public static String getAppString(int resId) {
        // Works only after Init has set _Resources; before that it throws a NullPointerException.
        return thisInstance._Resources.getString(resId);
    }

    public static String getApiExtParams() {

        String ret = ApiBaseParams;

        try {
            // The platform is URL-encoded but the locale is appended as is. If encoding throws,
            // ret keeps just ApiBaseParams, because the right-hand side fails before the append
            // happens.
            ret += "&AppPlatform=" + URLEncoder.encode(thisInstance.Platform, "UTF-8") + "&Lang=" + locale.toString();
        } catch (Exception ex) {
            Logging.logError("App.getApiExtParams", ex);
        }

        return ret;
    }

    public static DisplayMetrics getDisplayMetrics(AppCompatActivity a) {
        // Only the first activity passed in is measured; later calls return the cached object and
        // ignore their argument.
        if (DeviceDisplay == null) {
            DeviceDisplay = new DisplayMetrics();
            a.getWindowManager().getDefaultDisplay().getMetrics(DeviceDisplay);
        }
        return DeviceDisplay;
    }

    //--------------------------------------------------------------------------------------------------------
    // Google Analytics
    //--------------------------------------------------------------------------------------------------------

    private Tracker mTracker;

    /**
     * Static copy of mTracker that InitAnalytics sets; the send methods check it for null and do
     * nothing until then.
     */
    static Tracker analyticsTracker;

    /**
     * Synchronized so concurrent first calls create only one tracker; after that the same instance
     * is returned.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

            mTracker = analytics.newTracker(R.string.global_tracker);
        }
        return mTracker;
    }


    public static void InitAnalytics(final Activity a) {

        Logging.logInfo("GoogleAnalytics", "Initializing Analytics Tracker");

        // Must run before any screen or event is sent, since every send method skips its work
        // while analyticsTracker is null.
        analyticsTracker = thisInstance.getDefaultTracker();
        analyticsTracker.enableAdvertisingIdCollection(true);
        analyticsTracker.enableExceptionReporting(true);
        analyticsTracker.enableAutoActivityTracking(true);
    }

    public static void sendAnalyticsScreen(final String screenName) {
        if (analyticsTracker != null) {
            // The screen name is set on the tracker itself, so later hits from it also carry this
            // name until it is changed.
            analyticsTracker.setScreenName(screenName);
            analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
            Logging.logInfo("GoogleAnalytics", "Screen Name sent: " + screenName);
        } else
            Logging.logDebug("GoogleAnalytics", "Analytics Tracker not Available");
    }


    public static void sendAnalyticsEvent(final String Action, final String Category) {
        if (analyticsTracker != null)
            analyticsTracker.send(new HitBuilders.EventBuilder().setAction(Action).setCategory(Category).build());
    }

    public static void sendAnalyticsEvent(final String Action, final String Category, final String Label) {
        if (analyticsTracker != null)
            analyticsTracker.send(new HitBuilders.EventBuilder().setAction(Action).setCategory(Category).setLabel(Label).build());
    }

    /**
     * setValue takes a primitive long, so a null Value throws a NullPointerException on unboxing.
     */
    public static void sendAnalyticsEvent(final String Action, final String Category, final String Label, Long Value) {
        if (analyticsTracker != null)
            analyticsTracker.send(new HitBuilders.EventBuilder().setAction(Action).setCategory(Category).setLabel(Label).setValue(Value).build());
    }
}
