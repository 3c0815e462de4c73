package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The "FenraRaDriveBackup" preferences of the Drive backup: "device_id", "legacy_source_dir" and
 * "last_backup_millis".
 */
public final class PrefsStore {

    private PrefsStore() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("FenraRaDriveBackup", Context.MODE_PRIVATE);
    }
}
