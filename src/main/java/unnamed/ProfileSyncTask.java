package unnamed;

import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.fenrara.app.backup.FenraRaBackupWorker;
import com.fenrara.app.service.FenraRaService;

/**
 * Runs on the service's background executor at trip end: queues a FenraRaBackupWorker run for the
 * trip's profile (input key "profileId"; without one the worker backs up the current profile).
 */
public class ProfileSyncTask implements Runnable {
    public final FenraRaService service;
    public final String profileId;
    public final byte kind;

    public ProfileSyncTask(FenraRaService service, String profileId, byte kind) {
        this.service = service;
        this.profileId = profileId;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            Data.Builder input = new Data.Builder();
            if (profileId != null) input.putString("profileId", profileId);
            WorkManager.getInstance(service.getApplicationContext()).enqueue(
                    new OneTimeWorkRequest.Builder(FenraRaBackupWorker.class).setInputData(input.build()).build());
            Log.d("FenraRaGPS", "Profile backup queued: " + profileId);
        } catch (Exception e) {
            Log.e("FenraRaGPS", "Profile backup not queued", e);
        }
    }
}
