package unnamed;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocks {
    public static final String TAG = androidx.work.Logger.tagWithPrefix("WakeLocks");

    /**
     * Level 1 is PARTIAL_WAKE_LOCK. The tag gets the "WorkManager: " prefix and is recorded in
     * WakeLockRegistry while holding its lock.
     */
    public static final PowerManager.WakeLock createWakeLock(Context context, String tag) {
        Object systemService = context.getApplicationContext().getSystemService("power");
        PowerManager powerManager = (PowerManager) systemService;
        String wakeLockTag = "WorkManager: ".concat(tag);
        PowerManager.WakeLock newWakeLock = powerManager.newWakeLock(1, wakeLockTag);
        synchronized (WakeLockRegistry.lock) {
            WakeLockRegistry.wakeLockNames.put(newWakeLock, wakeLockTag);
        }
        return newWakeLock;
    }
}
