package com.fenrara.app.backup;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import unnamed.DriveSyncEngine;
import unnamed.FailureResult;
import unnamed.PreferenceHelper;
import unnamed.SignInStore;
import unnamed.WorkResult;

/**
 * Drive sync worker. A missing account or device id ends the run with success, not failure, so the
 * periodic schedule simply continues.
 */
public class FenraRaDriveBackupWorker extends Worker {
    private static final String LOG_TAG = "FenraRaDriveBackupWorker";

    public FenraRaDriveBackupWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final WorkResult doWork() {
        Context context = this.mAppContext;
        SignInStore signInStore = SignInStore.getInstance(context);
        GoogleSignInAccount account;
        // Read under the store's monitor so this sees a value written under the same lock.
        synchronized (signInStore) {
            account = (GoogleSignInAccount) signInStore.signedInAccount;
        }
        if (account == null || account.b() == null) {
            // No usable signed-in account — skip silently
            return WorkResult.success();
        }

        String deviceId = context.getSharedPreferences("FenraRaDriveBackup", Context.MODE_PRIVATE).getString("device_id", null);
        // device_id is read from the "FenraRaDriveBackup" preferences. Null and empty are both
        // treated as "not set up".
        if (deviceId == null || deviceId.isEmpty()) {
            return WorkResult.success();
        }

        try {
            DriveSyncEngine.sync(context, account.b(), deviceId,
                context.getSharedPreferences("FenraRaDriveBackup", Context.MODE_PRIVATE).getString("legacy_source_dir", null),
                null);
            // The timestamp is written only after sync returns without throwing, so a failed run
            // leaves the previous value in place.
            PreferenceHelper.getPreferences(context).edit().putLong("last_backup_millis", System.currentTimeMillis()).apply();
            return WorkResult.success();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Drive backup failed", e);
            return new FailureResult();
        }
    }
}
