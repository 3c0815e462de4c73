/*
 * Runs one Drive sync as a WorkManager job. It needs a signed-in Google account and a stored
 * device id, and it calls DriveSyncEngine.sync with both plus an optional legacy source folder.
 * After a successful sync it records the finish time; missing prerequisites end the run as a
 * success with no work done.
 */
package com.fenrara.app.backup;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import unnamed.AccountHolder;
import unnamed.DriveSyncEngine;
import unnamed.PrefsStore;

public class FenraRaDriveBackupWorker extends Worker {
    private static final String LOG_TAG = "FenraRaDriveBackupWorker";

    public FenraRaDriveBackupWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        AccountHolder signInStore = AccountHolder.get(context);
        GoogleSignInAccount account;
        // Reads the account while holding the holder's monitor, so a value written under the same
        // lock is seen whole.
        synchronized (signInStore) {
            account = signInStore.signedInAccount;
        }
        if (account == null || account.getAccount() == null) {
            // No usable signed-in account — skip silently
            return Result.success();
        }

        String deviceId = context.getSharedPreferences("FenraRaDriveBackup", Context.MODE_PRIVATE).getString("device_id", null);
        // device_id is read from the "FenraRaDriveBackup" preferences. Null and empty are both
        // treated as "not set up".
        if (deviceId == null || deviceId.isEmpty()) {
            return Result.success();
        }

        try {
            // legacy_source_dir is null when it was never stored, and it is passed on unchanged.
            DriveSyncEngine.sync(context, account.getAccount(), deviceId,
                context.getSharedPreferences("FenraRaDriveBackup", Context.MODE_PRIVATE).getString("legacy_source_dir", null),
                null);
            // The timestamp is written only after sync returns without throwing. apply() saves it
            // asynchronously.
            PrefsStore.get(context).edit().putLong("last_backup_millis", System.currentTimeMillis()).apply();
            return Result.success();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Drive backup failed", e);
            return Result.failure();
        }
    }
}
