package evviVel.Utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import evviVel.Preferences.App;

/**
 * Blocking HTTP access to the API and the device's connectivity state. GetUrl is only called from
 * worker threads (AsyncTask, Thread, loaders, the FCM service).
 */
public class Network
{
    /**
     * The connect and read limits are separate, and the read limit applies to each wait for data,
     * not to the whole body.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;

    /**
     * Longer request URLs are sent as a POST form body instead of a query string. ContactsPost puts
     * the whole phone list in one parameter, which can exceed a server's URL length limit.
     */
    private static final int MAX_GET_URL_LENGTH = 2000;

    private Network() {}

    /**
     * Requests a complete URL (base + "?" + parameters) and returns the response body. Any failure,
     * including an HTTP error status, yields "" and never null.
     */
    public static String GetUrl(String url)
    {
        return request(url, null);
    }

    /**
     * The builder holds only query parameters, already percent-encoded by appendQueryParameter.
     * They are appended to the url, which already carries "?APIusr=...". For example
     * ("http://h/a.asp?APIusr=u", {CLID=5}) requests "http://h/a.asp?APIusr=u&CLID=5".
     */
    public static String GetUrl(String url, Uri.Builder params)
    {
        String query = null;
        // If the builder throws, query stays null and the url is requested with only its own
        // parameters.
        try {
            if (params != null)
                query = params.build().getEncodedQuery();
        } catch (Exception ex) {
            Logging.logError("Network.GetUrl", ex);
        }

        if (url == null)
            return "";

        if (query == null || query.isEmpty())
            return request(url, null);

        // The separator depends on the url: "a.asp" becomes "a.asp?CLID=5", and "a.asp?APIusr=u"
        // becomes "a.asp?APIusr=u&CLID=5".
        String fullUrl = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;

        // A very long URL goes out as a POST: the base parameters stay in the query string and the
        // builder's parameters form the body. The server merges both.
        if (fullUrl.length() > MAX_GET_URL_LENGTH)
            return request(url, query);

        return request(fullUrl, null);
    }

    /**
     * Sends the builder's parameters as a POST form body, never in the URL, so that values such as
     * card data stay out of server and proxy logs. The url keeps its own query ("?APIusr=...").
     */
    public static String PostUrl(String url, Uri.Builder params)
    {
        // The body is used whatever the length, so the length limit plays no part here.
        return request(url, params.build().getEncodedQuery());
    }

    /**
     * GET when formBody is null, otherwise POST with an application/x-www-form-urlencoded body.
     */
    private static String request(String url, String formBody)
    {
        if (url == null || url.isEmpty())
            return "";

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setUseCaches(false);
            // HttpURLConnection follows redirects only within the same protocol, so a redirect
            // between http and https ends in a 3xx and yields "".
            conn.setInstanceFollowRedirects(true);

            if (formBody != null) {
                byte[] body = formBody.getBytes(StandardCharsets.UTF_8);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Content-Length is fixed up front to the byte count of the UTF-8 body, so exactly
                // those bytes must be written.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            } else {
                conn.setRequestMethod("GET");
            }

            // Reading the status sends the request and waits for the reply.
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                // Only the path is logged: the query carries the API password and the client key.
                Logging.logError("Network.GetUrl", "HTTP " + status + " from " + stripQuery(url));
                return "";
            }

            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            Logging.logError("Network.GetUrl " + stripQuery(url), ex);
            return "";
        } finally {
            // The connection is released on every path, including the error returns.
            if (conn != null)
                conn.disconnect();
        }
    }

    private static String stripQuery(String url)
    {
        if (url == null)
            return "";
        int q = url.indexOf('?');
        return (q >= 0) ? url.substring(0, q) : url;
    }

    /**
     * True when the active network offers internet access. The capability check is the current
     * API; the older NetworkInfo state is also accepted so devices (and emulators) that report no
     * capabilities still count as connected.
     */
    public static boolean isConnected()
    {
        try {
            ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;

            NetworkCapabilities caps = activeCapabilities(cm);
            // Only the internet capability counts here; a network that lacks it falls through to
            // the older NetworkInfo check.
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                return true;

            NetworkInfo info = cm.getActiveNetworkInfo();
            return (info != null && info.isConnected());
        } catch (Exception ex) {
            Logging.logError("Network.isConnected", ex);
            return false;
        }
    }

    /** The capabilities of the active network, or null when there is none. */
    private static NetworkCapabilities activeCapabilities(ConnectivityManager cm)
    {
        android.net.Network network = cm.getActiveNetwork();
        return (network != null) ? cm.getNetworkCapabilities(network) : null;
    }

    /**
     * True when the active network is Wi-Fi.
     */
    public static boolean isWifiConnected()
    {
        try {
            ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;

            NetworkCapabilities caps = activeCapabilities(cm);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                return true;

            NetworkInfo info = cm.getActiveNetworkInfo();
            return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
        } catch (Exception ex) {
            Logging.logError("Network.isWifiConnected", ex);
            return false;
        }
    }

    /**
     * Wi-Fi signal level in 0..numberOfLevels-1, e.g. 0..3 for 4 levels. 0 when Wi-Fi is off, not
     * connected, or the level cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getWifiStrength(int numberOfLevels)
    {
        // With one level or fewer the only possible level is 0.
        if (numberOfLevels <= 1)
            return 0;

        try {
            WifiManager wm = (WifiManager) App.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null || !wm.isWifiEnabled())
                return 0;

            WifiInfo info = wm.getConnectionInfo();
            // A network id of -1 means Wi-Fi is on but not joined to any network.
            if (info == null || info.getNetworkId() == -1)
                return 0;

            int level = WifiManager.calculateSignalLevel(info.getRssi(), numberOfLevels);
            // The result is clamped into 0..numberOfLevels-1 even if the platform returns
            // something outside it.
            return Math.max(0, Math.min(numberOfLevels - 1, level));
        } catch (Exception ex) {
            Logging.logError("Network.getWifiStrength", ex);
            return 0;
        }
    }

    /**
     * The SIM's own number as digits only, e.g. "+1 416-555-0123" gives "14165550123". "" when the
     * number is unknown or the phone-number permission is missing.
     */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getSimPhoneNo()
    {
        try {
            TelephonyManager tm = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null)
                return "";

            String number = tm.getLine1Number();
            if (number == null)
                return "";

            // An empty number from the SIM also yields "".
            return number.replaceAll("[^0-9]", "");
        } catch (Exception ex) {
            Logging.logError("Network.getSimPhoneNo", ex);
            return "";
        }
    }
}
