/*
 * Keeps at most one wake lock that wakes and lights the screen, and holds it until release is
 * called.
 */
package evviVel.Utilities;

import android.content.Context;
import android.os.PowerManager;

import evviVel.Preferences.App;

public class WakeLocker
{

    private  static PowerManager.WakeLock wakeLock;

    public static void acquire(Context ctx) {
        // Releases any lock already held before creating a new one, so repeated acquire calls do
        // not pile up held locks.
        if (wakeLock != null) wakeLock.release();

        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);

        // Turns the screen on and keeps it lit for a while after release.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, App.Name + ":WakeLock");

        wakeLock.acquire();
    }

    public static void release() {
        // The field is set to null whether or not a lock was held, so a second release does
        // nothing.
        if (wakeLock != null) wakeLock.release(); wakeLock = null;
    }
}
