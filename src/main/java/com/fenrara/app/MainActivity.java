/*
 * Prepares the app's host activity in a fixed order. Before the base context is attached, the font
 * scale is overridden. onCreate then registers the Capacitor plugins, queues the backup jobs with
 * WorkManager, lets BridgeActivity build the bridge, and registers the screen-on receiver. The
 * local backup is queued twice: once as a named periodic job and once as an unnamed one-off run on
 * every creation. The Drive backup is a separate named periodic job with the same constraints
 * except that it needs an unmetered network.
 */
package com.fenrara.app;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.BridgeActivity;
import com.fenrara.app.backup.FenraRaBackupWorker;
import com.fenrara.app.backup.FenraRaDriveBackupWorker;
import com.fenrara.app.plugins.EmailComposer;
import com.fenrara.app.plugins.FolderAccess;
import com.fenrara.app.plugins.GoogleDriveBackupPlugin;
import com.fenrara.app.plugins.SystemSettings;
import com.fenrara.app.plugins.FenraRaDbPlugin;
import com.fenrara.app.plugins.FenraRaServicePlugin;
import com.fenrara.app.plugins.UsbBackup;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import unnamed.ScreenOnReceiver;

/**
 * MainActivity
 *
 * This is the main entry point of the FenraRa application.
 * Key responsibilities:
 * 1. Android lifecycle management.
 * 2. Hosting the Capacitor Bridge and registering the app's plugins.
 * 3. Scheduling the local and Drive backup workers.
 * 4. Listening for the FENRARA_SCREEN_ON broadcast.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Holds the instance registered in onCreate so that onDestroy can unregister the same object.
     * It stays null if the activity is destroyed before that point, which the null check in
     * onDestroy handles.
     */
    public ScreenOnReceiver mScreenReceiver;

    @Override
    public final void attachBaseContext(Context newBase) {
        // Pin the font scale to 1.0 regardless of the system setting
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        // createConfigurationContext returns a new context whose resources use the copied
        // configuration. Resource lookups through this activity therefore see a font scale of 1.0,
        // and the system setting itself is left unchanged.
        Context context = newBase.createConfigurationContext(config);
        super.attachBaseContext(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because the bridge is built there and
        // only picks up plugins registered by then.
        registerPlugin(FolderAccess.class);
        registerPlugin(SystemSettings.class);
        registerPlugin(FenraRaServicePlugin.class);
        registerPlugin(UsbBackup.class);
        registerPlugin(EmailComposer.class);
        registerPlugin(FenraRaDbPlugin.class);
        registerPlugin(GoogleDriveBackupPlugin.class);

        Context context = getApplicationContext();

        // The code names no period, so WorkManager's minimum periodic interval (15 minutes) is used.
        PeriodicWorkRequest.Builder triggerBuilder = new PeriodicWorkRequest.Builder(FenraRaBackupWorker.class, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        Set contentTriggers = CollectionsKt.toSet(new LinkedHashSet());
        // The arguments follow the order of the WorkManager Constraints constructor: any network,
        // no charging, idle or battery condition, storage-not-low required, default
        // content-trigger delays, and no content URI triggers.
        Constraints constraints = new Constraints(NetworkType.NOT_REQUIRED, false, false, false, true, -1L, -1L, contentTriggers);
        triggerBuilder.setConstraints(constraints);
        PeriodicWorkRequest triggerRequest = triggerBuilder.build();
        WorkManager manager = WorkManager.getInstance(context);
        // KEEP leaves an already scheduled job with this name untouched, so recreating the
        // activity does not restart its period.
        manager.enqueueUniquePeriodicWork("fenrara_json_backup", ExistingPeriodicWorkPolicy.KEEP, triggerRequest);

        OneTimeWorkRequest.Builder pollingBuilder = new OneTimeWorkRequest.Builder(FenraRaBackupWorker.class);
        // This request has no name and no input data, so every onCreate queues one more run, and
        // that run backs up only the current profile.
        manager.enqueue(pollingBuilder.build());

        Set driveContentTriggers = CollectionsKt.toSet(new LinkedHashSet());
        Constraints driveConstraints = new Constraints(NetworkType.UNMETERED, false, false, false, true, -1L, -1L, driveContentTriggers);
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(FenraRaDriveBackupWorker.class, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        builder.setConstraints(driveConstraints);
        PeriodicWorkRequest request = builder.build();
        // UPDATE replaces the spec of an existing job with this name, so changed constraints take
        // effect without adding a second job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("fenrara_drive_backup", ExistingPeriodicWorkPolicy.UPDATE, request);

        super.onCreate(savedInstanceState);

        mScreenReceiver = new ScreenOnReceiver(this);
        IntentFilter filter = new IntentFilter("FENRARA_SCREEN_ON");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33+ registers through the compat helper
            ContextCompat.registerReceiver(this, mScreenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mScreenReceiver, filter);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            if (mScreenReceiver != null) {
                // unregisterReceiver throws if the receiver is not registered, and the empty catch
                // keeps that from breaking destruction.
                unregisterReceiver(mScreenReceiver);
            }
        } catch (Exception ignored) {
        }
    }
}
