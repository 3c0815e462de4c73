/*
 * Runs one WorkManager backup job. If the input flag allProfiles is a true Boolean, it backs up
 * every profile. Otherwise it backs up the profile named by profileId or, failing that, the
 * current profile reported by BackupService.
 */
package com.fenrara.app.backup;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.BackupService;

public class FenraRaBackupWorker extends Worker {
    private static final String LOG_TAG = "FenraRaBackupWorker";

    public FenraRaBackupWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Backs up every profile, or a single profile taken from the input data or the current one.
     * @return success, or a failure result if the backup throws.
     */
    @Override
    public final Result doWork() {
        Data inputData = getInputData();

        boolean allProfiles = false;
        try {
            Object val = inputData.getKeyValueMap().get("allProfiles");
            if (val instanceof Boolean) {
                // Only a genuine Boolean counts here. A missing key or a value of another type
                // leaves allProfiles false.
                allProfiles = (Boolean) val;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "doWork failed", e);
            return Result.failure();
        }

        Context context = getApplicationContext();

        try {
            if (allProfiles) {
                BackupService.backupAllProfiles(context, null);
                return Result.success();
            } else {
                String profile = null;
                Object val = inputData.getKeyValueMap().get("profileId");
                if (val instanceof String) {
                    profile = (String) val;
                }
                // Without a String profileId, the current profile is used instead. MainActivity's
                // one-time request carries no input data, so it always takes this path.
                if (profile == null) {
                    profile = BackupService.getCurrentProfileId(context);
                }

                // If there is no current profile either, nothing is backed up and the job still
                // reports success.
                if (profile != null) {
                    BackupService.backupProfile(context, profile);
                }
                return Result.success();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "doWork failed", e);
            return Result.failure();
        }
    }
}
