/*
 * Starts MainActivity under Robolectric with a test WorkManager and checks what its start leaves
 * behind: the plugin names in their registration order, two unique periodic backup works with
 * their tags, network and storage constraints, one one-off backup request, and the keep-screen-on
 * window flag following a broadcast. The second test recreates the activity to check that the
 * periodic entries survive a second start unchanged while another one-off request is added.
 */
package com.fenrara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.fenrara.app.backup.FenraRaBackupWorker;
import com.fenrara.app.backup.FenraRaDriveBackupWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so the activity's scheduling lands in a fresh test WorkManager whose
     * SynchronousExecutor runs work on the calling thread.
     */
    @Before
    public void initWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /**
     * The size assertion fails with the unique name as its message when zero or several entries
     * exist, so a duplicate enqueue under one name is caught before the entry is read.
     */
    private WorkInfo uniqueWork(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        assertEquals(name, 1, infos.size());
        return infos.get(0);
    }

    /**
     * The periodic JSON backup carries the same class-name tag, so the filter on missing
     * periodicity info is what limits the count to one-off requests.
     */
    private long oneOffBackups() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(FenraRaBackupWorker.class.getName()).get()
                .stream().filter(info -> info.getPeriodicityInfo() == null).count();
    }

    /**
     * A nonzero AND with FLAG_KEEP_SCREEN_ON means the bit is set on the window's current
     * attributes.
     */
    private boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startRegistersPluginsSchedulesBackupsAndFollowsScreenOn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Comparing lists rather than sets also fixes the key order of getPlugins, so reordering
        // plugin registration fails here.
        assertEquals(Arrays.asList("FolderAccess", "SystemSettings", "FenraRaService", "UsbBackup", "EmailComposer",
                "FenraRaDb", "GoogleDriveBackup"), new ArrayList<>(activity.getPlugins().keySet()));

        WorkInfo json = uniqueWork("fenrara_json_backup");
        assertTrue(json.getTags().contains(FenraRaBackupWorker.class.getName()));
        assertEquals(NetworkType.NOT_REQUIRED, json.getConstraints().getRequiredNetworkType());
        assertTrue(json.getConstraints().requiresStorageNotLow());
        // Both periodic works repeat at WorkManager's minimum allowed interval.
        assertEquals(PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, json.getPeriodicityInfo().getRepeatIntervalMillis());
        WorkInfo drive = uniqueWork("fenrara_drive_backup");
        assertTrue(drive.getTags().contains(FenraRaDriveBackupWorker.class.getName()));
        assertEquals(NetworkType.UNMETERED, drive.getConstraints().getRequiredNetworkType());
        assertTrue(drive.getConstraints().requiresStorageNotLow());
        assertEquals(PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, drive.getPeriodicityInfo().getRepeatIntervalMillis());
        // One start queues exactly one one-off backup next to the periodic entry.
        assertEquals(1, oneOffBackups());

        // The broadcast is handled on the main looper, so the looper must be idled before the
        // window flag is read.
        app.sendBroadcast(new Intent("FENRARA_SCREEN_ON").putExtra("on", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keepsScreenOn(activity));
        app.sendBroadcast(new Intent("FENRARA_SCREEN_ON").putExtra("on", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keepsScreenOn(activity));
    }

    @Test
    public void recreationKeepsOnePeriodicEntryEachAndQueuesTheOneOffAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WorkInfo json = uniqueWork("fenrara_json_backup");
        WorkInfo drive = uniqueWork("fenrara_drive_backup");

        // recreate tears the activity down and builds it again, running its start code a second
        // time.
        controller.recreate();

        // Equal ids show the second enqueue kept the existing periodic works instead of replacing
        // them; the one-off count of two shows one-off requests are added each start.
        assertEquals(json.getId(), uniqueWork("fenrara_json_backup").getId());
        assertEquals(drive.getId(), uniqueWork("fenrara_drive_backup").getId());
        assertEquals(2, oneOffBackups());
    }
}
