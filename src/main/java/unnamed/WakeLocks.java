/*
 * Creates partial wake locks tagged "WorkManager: " plus the caller's tag and records each lock's
 * tag in WakeLockRegistry while holding its lock; the lock is returned not yet acquired.
 */
package unnamed;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocks {
    public static final String TAG = androidx.work.Logger.tagWithPrefix("WakeLocks");

    public static final PowerManager.WakeLock createWakeLock(Context context, String tag) {
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        String wakeLockTag = "WorkManager: ".concat(tag);
        PowerManager.WakeLock newWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        synchronized (WakeLockRegistry.lock) {
            WakeLockRegistry.wakeLockNames.put(newWakeLock, wakeLockTag);
        }
        return newWakeLock;
    }
}
