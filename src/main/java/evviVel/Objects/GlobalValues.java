/*
 * Holds process-wide mutable static fields, an int call type and four long update times, each
 * starting at zero.
 */
package evviVel.Objects;

public class GlobalValues {
    public static int SERVER_CALL_TYPE = 0;
    public static long LINE_INFO_UPDATE_TIME = 0;
    public static long RECENT_CALLS_UPDATE_TIME = 0;
    public static long TOPUP_HISTORY_UPDATE_TIME = 0;
    public static long MSG_CONVERSATIONS_UPDATE_TIME = 0;
}
