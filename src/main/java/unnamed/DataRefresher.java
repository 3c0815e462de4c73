package unnamed;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.fenrara.app.backup.FenraRaBackupWorker;

/**
 * Runs after bootstrapMissingProfilesData imported profiles: queues one run of the local backup
 * worker with allProfiles = true, so the JSON mirror takes in the imported data of every profile.
 */
public final class DataRefresher {

    private DataRefresher() {
    }

    public static void refresh(Context ctx) {
        Data input = new Data.Builder().putBoolean("allProfiles", true).build();
        WorkManager.getInstance(ctx).enqueue(
                new OneTimeWorkRequest.Builder(FenraRaBackupWorker.class).setInputData(input).build());
    }
}
