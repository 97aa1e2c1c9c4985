package evviVel.Utilities;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. It needs no Context, so it can be used from App.onCreate
 * before App.context is set, from static initialisers and from any thread.
 */
public class Logging
{
    /**
     * Only static methods; no instances.
     */
    private Logging() {}

    public static void logDebug(String tag, String msg)
    {
        Log.d(safeTag(tag), safeMsg(msg));
    }

    public static void logInfo(String tag, String msg)
    {
        Log.i(safeTag(tag), safeMsg(msg));
    }

    public static void logError(String tag, String msg)
    {
        Log.e(safeTag(tag), safeMsg(msg));
    }

    /**
     * Callers pass Exception subclasses (SipException, IOException, ...); Throwable takes them all.
     */
    public static void logError(String tag, Throwable ex)
    {
        // String.valueOf turns a null message into "null", and passing the throwable puts its
        // stack trace in the log.
        Log.e(safeTag(tag), (ex == null ? "null" : String.valueOf(ex.getMessage())), ex);
    }

    // Log rejects a null tag or message, so both are replaced by "null".
    private static String safeTag(String tag)
    {
        return (tag == null) ? "null" : tag;
    }

    private static String safeMsg(String msg)
    {
        return (msg == null) ? "null" : msg;
    }
}
