package unnamed;

import android.util.Log;

import com.fenrara.app.service.FenraRaService;

/**
 * Runs on the service's background executor at trip end: writes the JSON mirror of the trip's
 * profile right away (endTrip queues the backup worker besides).
 */
public class ProfileSyncTask implements Runnable {
    public final FenraRaService service;
    public final String profileId;

    public ProfileSyncTask(FenraRaService service, String profileId) {
        this.service = service;
        this.profileId = profileId;
    }

    @Override
    public void run() {
        if (profileId == null) return;
        try {
            BackupService.backupProfile(service.getApplicationContext(), profileId);
            Log.d("FenraRaGPS", "Profile mirrored: " + profileId);
        } catch (Exception e) {
            Log.e("FenraRaGPS", "Profile mirror failed", e);
        }
    }
}
