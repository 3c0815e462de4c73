/*
 * Drives the FenraRaDb and UsbBackup plugins through BridgeTestSupport and checks the JSON mirror
 * written under files/FenraRa4/mirror. The round trip adds data, runs backupNow, zips the mirror,
 * deletes the data folder, extracts into files/FenraRa, bootstraps from it, restarts the app and
 * compares every get* answer with the ones taken before. Other tests cover backup of one profile,
 * how the backup worker picks profiles, bootstrap skipping profiles that already have data, and
 * settings after the data folder is deleted. setUp installs the test WorkManager before the
 * activity starts, so work the app queues, such as after bootstrap, runs synchronously and its
 * mirror files can be asserted.
 */
package com.fenrara.app.backup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.fenrara.app.BridgeTestSupport;
import com.fenrara.app.MainActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.SqlMirrorStorage;

/** Issue 4: the JSON mirror (backupNow, backupProfile, the backup worker), bootstrap import, data folder delete, zip round trip. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * S is the season label; A and B are trip FileStamps, and in the data A is kept while B is
     * soft-deleted.
     */
    static final String S = "2025-2026", A = "20250501_0600", B = "20250502_0600";
    Application app;
    BridgeTestSupport bridge;
    File mirror;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // A fresh activity per test; the round trip replaces this bridge to restart the app.
        bridge = startApp();
        mirror = new File(app.getFilesDir(), "FenraRa4/mirror");
    }

    /**
     * Each call builds a new MainActivity with its own BridgeTestSupport, which is how a test
     * restarts the app on the databases already on disk.
     */
    static BridgeTestSupport startApp() {
        return new BridgeTestSupport(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * The JSON templates use unquoted keys and single-quoted strings, which org.json's lenient
     * parser accepts; a rejected or pending call fails the test with its outcome as message.
     */
    JSObject call(String plugin, String method, String json, Object... args) throws Exception {
        PluginCall call = bridge.call(plugin, method, String.format(json, args));
        assertTrue(method + ": " + call.outcome(), call.isResolved());
        return call.getResult();
    }

    JSObject db(String method, String json, Object... args) throws Exception {
        return call("FenraRaDb", method, json, args);
    }

    /**
     * Reads a mirror file as UTF-8 text; a missing file throws, so each use also asserts the file
     * exists.
     */
    String mirrored(String path) throws Exception {
        return new String(Files.readAllBytes(new File(mirror, path).toPath()), UTF_8);
    }

    /** What a new user adds for a profile: trips (B soft-deleted), bunches with a beacon, an action, a reading, fuel, a moved trap, the registry and a GPS trail. */
    void addData(String p) throws Exception {
        db("addTrip", "{profileId:'%s', seasonLabel:'%s', tripJson:{FileStamp:'%s', Status:'closed', Crew:['Ann','Bo'], Total_QTY:12.5}}", p, S, A);
        db("addTrip", "{profileId:'%s', seasonLabel:'%s', tripJson:{FileStamp:'%s', Status:'open'}}", p, S, B);
        // Soft-deletes trip B, which must still come back as a folder after backup and extract.
        db("deleteTrip", "{profileId:'%s', fileStamp:'%s'}", p, B);
        db("createBunches", "{profileId:'%s', seasonLabel:'%s', bunches:[{id:7, type:'std', trap_qty:10, Location:{lat:44.1, lon:-66.2}}, {id:8, notes:'deep'}]}", p, S);
        db("setBunchBeacons", "{profileId:'%s', bunchNumber:7, macs:['AA:BB']}", p);
        db("syncBeaconRegistry", "{profileId:'%s', registry:{'AA:BB':{type:'tag', last:{lat:44.1, lon:-66.2, time:'t1', battery:90, temp:4.5}, history:[1,2]}}}", p);
        db("addAction", "{profileId:'%s', seasonLabel:'%s', tripStamp:'%s', action:{timestamp:'2025-05-01T06:10:00.000Z', type:'HAUL', bunchId:7, Trip_ID:1, Location:{lat:44.1}}}", p, S, A);
        db("addTempReading", "{profileId:'%s', seasonLabel:'%s', tripStamp:'%s', reading:{mac:'AA:BB', temp:4.5, latt:44.1, long:-66.2, time:1746080000000}}", p, S, A);
        db("addFuelEntry", "{profileId:'%s', seasonLabel:'%s', entry:{date:'2025-05-01', liters:50.5, price:1.9, trip_id:1}}", p, S);
        // The new trap's id comes from the createTrap answer and is then moved from bunch 7 to
        // bunch 8.
        int trap = db("createTrap", "{profileId:'%s', seasonLabel:'%s', bunchId:7, value:'T1'}", p, S).getJSONObject("trap").getInt("id");
        db("moveTrap", "{profileId:'%s', trapId:%d, toBunchId:8, movedAt:'2025-05-01T07:00:00.000Z'}", p, trap);
        db("appendGpsTrail", "{profileId:'%s', tripStamp:'%s', newPoints:[{lat:44.1, lon:-66.2, t:1}, {lat:44.2, lon:-66.3, t:2}]}", p, A);
        // The setting takes no profileId and ends up in the mirror's root settings.json.
        db("setSetting", "{key:'units', value:'metric'}");
    }

    /** Everything the get* calls answer for the profile. */
    String snapshot(String p) throws Exception {
        // Appends the JSON text of each answer, so two snapshots are equal only if every field and
        // its order match.
        StringBuilder sb = new StringBuilder();
        sb.append(db("getSeasons", "{profileId:'%s'}", p));
        for (String m : new String[]{"getTrips", "getBunches", "getTraps", "getFuelLog"}) {
            sb.append(db(m, "{profileId:'%s', seasonLabel:'%s'}", p, S));
        }
        sb.append(db("getTagMoves", "{profileId:'%s', trapId:1}", p));
        sb.append(db("getActions", "{profileId:'%s', seasonLabel:'%s', tripStamp:'%s'}", p, S, A));
        sb.append(db("getTempLog", "{profileId:'%s', seasonLabel:'%s', tripStamp:'%s'}", p, S, A));
        sb.append(db("getBeacons", "{profileId:'%s'}", p));
        sb.append(db("loadGpsTrail", "{profileId:'%s', tripStamp:'%s'}", p, A));
        sb.append(db("getSetting", "{key:'units'}"));
        return sb.toString();
    }

    @Test
    public void backupZipDeleteExtractBootstrapGivesBackTheSameData() throws Exception {
        addData("p1");
        String before = snapshot("p1");
        // Guards the final equality: the snapshot must already hold the action type, the beacon
        // MAC, the second GPS point and the setting.
        assertTrue(before, before.contains("HAUL") && before.contains("AA:BB") && before.contains("\"t\":2") && before.contains("metric"));

        db("backupNow", "{}");
        String season = "profiles/p1/seasons/" + S + "/";
        for (String f : new String[]{"settings.json", "bunches.json", "trips.json", "fuel.json", "traps.json", "beacons.json",
                "trips/" + A + "/Actions.json", "trips/" + A + "/temp.json", "trips/" + A + "/GPS_v3.log"}) {
            // settings.json sits at the mirror root; every other file lies under p1's season
            // folder.
            assertTrue(f, new File(mirror, f.equals("settings.json") ? f : season + f).isFile());
        }
        // String.format turns the mirror File into its path; the returned uri is what extractZip
        // reads back.
        String zipUri = call("UsbBackup", "createZip", "{sourceDir:'%s', zipName:'backup.zip'}", mirror).getString("uri");

        db("deleteFenraRa4Folder", "{}");
        assertFalse(new File(app.getFilesDir(), "FenraRa4/profiles").exists());
        // Extraction targets files/FenraRa, the folder the bootstrap call names as baseDir.
        File dest = new File(app.getFilesDir(), "FenraRa");
        JSObject extracted = call("UsbBackup", "extractZip", "{zipUri:'%s', destDir:'%s'}", zipUri, dest);
        // Zero means no zip entry was refused for its path.
        assertEquals(0, extracted.getInt("skippedUnsafe"));
        // The soft-deleted trip's folder survives the zip round trip.
        assertTrue(new File(dest, season + "trips/" + B).isDirectory());

        JSObject res = db("bootstrapMissingProfilesData", "{baseDir:'FenraRa'}");
        // p1 is bootstrapped because deleting the data folder left it without data, and nothing is
        // skipped.
        assertEquals("[\"p1\"]", res.getJSONArray("bootstrapped").toString());
        assertEquals(0, res.getJSONArray("skipped").length());

        bridge = startApp(); // the restarted app opens the restored databases
        assertEquals(before, snapshot("p1"));
    }

    @Test
    public void backupProfileWritesOnlyThatProfileAndKeepsSoftDeletedTripsAsFolders() throws Exception {
        // Both profiles get trip A; p2 also gets B, soft-deleted right after.
        for (String p : new String[]{"p1", "p2"}) {
            db("addTrip", "{profileId:'%s', seasonLabel:'%s', tripJson:{FileStamp:'%s'}}", p, S, A);
        }
        db("addTrip", "{profileId:'p2', seasonLabel:'%s', tripJson:{FileStamp:'%s'}}", S, B);
        db("deleteTrip", "{profileId:'p2', fileStamp:'%s'}", B);

        db("backupProfile", "{profileId:'p2'}");

        String season = "profiles/p2/seasons/" + S + "/";
        // trips.json lists only the kept trip, while the soft-deleted one still has a folder with
        // an empty Actions.json.
        JSONArray trips = new JSONArray(mirrored(season + "trips.json"));
        assertEquals(1, trips.length());
        assertEquals(A, trips.getJSONObject(0).getString("FileStamp"));
        assertEquals("[]", mirrored(season + "trips/" + B + "/Actions.json"));
        // Only p2 was written, and getMirrorDir now answers the mirror folder once something is in
        // it.
        assertFalse(new File(mirror, "profiles/p1").exists());
        assertEquals(mirror, SqlMirrorStorage.getMirrorDir(app));
    }

    /**
     * Calls doWork directly on the test thread with the given input, bypassing WorkManager
     * scheduling and constraints.
     */
    ListenableWorker.Result runWorker(Data input) {
        return TestWorkerBuilder.from(app, FenraRaBackupWorker.class, Runnable::run).setInputData(input).build().doWork();
    }

    @Test
    public void workerBacksUpCurrentProfileGivenProfileOrAllProfiles() throws Exception {
        for (String p : new String[]{"p1", "p2", "p3"}) {
            db("addTrip", "{profileId:'%s', seasonLabel:'%s', tripJson:{FileStamp:'%s'}}", p, S, A);
        }
        // No current profile: nothing is written, the run still succeeds.
        assertEquals(ListenableWorker.Result.success(), runWorker(Data.EMPTY));
        // With no current profile and no input, the worker writes nothing, so no mirror folder
        // exists yet.
        assertNull(SqlMirrorStorage.getMirrorDir(app));

        // The current profile is read from the "profile" key of the "fenrara" preferences; commit
        // writes it before the worker runs.
        app.getSharedPreferences("fenrara", 0).edit().putString("profile", "p1").commit();
        assertEquals(ListenableWorker.Result.success(), runWorker(Data.EMPTY));
        assertEquals("[p1]", profilesIn(mirror));

        // A profileId input adds p2 to the mirror and leaves p1's folder in place.
        assertEquals(ListenableWorker.Result.success(), runWorker(new Data.Builder().putString("profileId", "p2").build()));
        assertEquals("[p1, p2]", profilesIn(mirror));

        // allProfiles also covers p3, which was never selected, down to its trip's temp.json.
        assertEquals(ListenableWorker.Result.success(), runWorker(new Data.Builder().putBoolean("allProfiles", true).build()));
        assertEquals("[p1, p2, p3]", profilesIn(mirror));
        assertTrue(new File(mirror, "profiles/p3/seasons/" + S + "/trips/" + A + "/temp.json").isFile());
    }

    /**
     * File.list has no fixed order, so names are sorted before comparing; a missing profiles
     * folder makes list return null and the sort throw.
     */
    static String profilesIn(File mirror) {
        String[] names = new File(mirror, "profiles").list();
        java.util.Arrays.sort(names);
        return java.util.Arrays.toString(names);
    }

    @Test
    public void bootstrapSkipsProfilesWithDataThenRefreshesTheMirror() throws Exception {
        // p1 gets data in the database first, so bootstrap must treat it as already present.
        db("addTrip", "{profileId:'p1', seasonLabel:'%s', tripJson:{FileStamp:'%s'}}", S, A);
        File legacy = new File(app.getFilesDir(), "FenraRa/profiles");
        // Writes legacy JSON for p1 and p3 under files/FenraRa/profiles in season "2024": one trip
        // with Trip_ID 3 and one bunch carrying beacon CC:DD.
        for (String p : new String[]{"p1", "p3"}) {
            File season = new File(legacy, p + "/seasons/2024");
            season.mkdirs();
            Files.write(new File(season, "trips.json").toPath(), "[{\"FileStamp\":\"20240501_0600\",\"Trip_ID\":3,\"Status\":\"closed\"}]".getBytes(UTF_8));
            Files.write(new File(season, "bunches.json").toPath(), "[{\"id\":4,\"beacons\":[\"CC:DD\"]}]".getBytes(UTF_8));
        }

        JSObject res = db("bootstrapMissingProfilesData", "{baseDir:'FenraRa'}");
        // p3 has no data and is imported; p1 is skipped because it already has a trip.
        assertEquals("[\"p3\"]", res.getJSONArray("bootstrapped").toString());
        assertEquals("[\"p1\"]", res.getJSONArray("skipped").toString());

        // The imported trip keeps its Trip_ID, while p1's legacy season is not read at all.
        JSONArray trips = db("getTrips", "{profileId:'p3', seasonLabel:'2024'}").getJSONArray("trips");
        assertEquals(3, trips.getJSONObject(0).getInt("Trip_ID"));
        assertEquals(0, db("getTrips", "{profileId:'p1', seasonLabel:'2024'}").getJSONArray("trips").length());
        // DataRefresher queued the backup worker for every profile.
        assertEquals("[p1, p3]", profilesIn(mirror));
        // The mirror for p3 carries the imported bunch's beacon.
        assertTrue(mirrored("profiles/p3/seasons/2024/bunches.json").contains("CC:DD"));
    }

    @Test
    public void deleteFenraRa4FolderRemovesDataAndSettingsStillWork() throws Exception {
        db("setSetting", "{key:'units', value:'metric'}");
        db("addTrip", "{profileId:'p1', seasonLabel:'%s', tripJson:{FileStamp:'%s'}}", S, A);
        db("backupNow", "{}");

        db("deleteFenraRa4Folder", "{}");
        // Deleting the folder also clears what getMirrorDir answers.
        assertFalse(new File(app.getFilesDir(), "FenraRa4/profiles").exists());
        assertNull(SqlMirrorStorage.getMirrorDir(app));
        // After the delete the setting reads back as a null value, and the next setSetting works
        // again.
        assertTrue(db("getSetting", "{key:'units'}").isNull("value"));
        db("setSetting", "{key:'units', value:'imperial'}");
        assertEquals("imperial", db("getSetting", "{key:'units'}").getString("value"));
    }
}
