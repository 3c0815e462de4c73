/*
 * Exercises FenraRaDb by sending each call as a formatted payload string through a
 * BridgeTestSupport wrapped around a freshly set-up MainActivity. The db helper fails the test
 * unless the call resolves, then returns its result. The rejected helper fails it unless the call
 * settles without resolving, then returns the message. Each test therefore reads as a chain of
 * calls and checks on what they return. Data is scoped by profileId and seasonLabel, fixed by P
 * and PS to one profile and season. Some tests also open files under the app files dir directly,
 * to see where data lands on disk.
 */
package com.fenrara.app.plugins;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.fenrara.app.BridgeTestSupport;
import com.fenrara.app.MainActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 3: FenraRaDb's writes, reads and settings, called as the JS layer does through the bridge MainActivity hosts. */
@RunWith(RobolectricTestRunner.class)
public class FenraRaDbPluginTest {
    /**
     * P opens the payload with the two scope keys and leaves it open, so a test appends its own
     * keys and the closing brace. PS is the same scope already closed, for calls that need nothing
     * else.
     */
    static final String P = "{profileId:'p1', seasonLabel:'2025-2026', ", PS = "{profileId:'p1', seasonLabel:'2025-2026'}";
    /**
     * The three times are one hour apart, in increasing order. Tests add them out of order to
     * check sorting.
     */
    static final String T1 = "2025-05-01T06:00:00.000Z", T2 = "2025-05-01T07:00:00.000Z", T3 = "2025-05-01T08:00:00.000Z";
    Application app;
    BridgeTestSupport bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        bridge = new BridgeTestSupport(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Payloads go through String.format, so a literal percent sign would have to be written %%.
     * The failure message carries the call's outcome, so a rejection's text shows in the report.
     */
    JSObject db(String method, String json, Object... args) throws Exception {
        PluginCall call = bridge.call("FenraRaDb", method, String.format(json, args));
        assertTrue(method + ": " + call.outcome(), call.isResolved());
        return call.getResult();
    }

    /**
     * isSettled is required as well, so a call left pending cannot pass merely by being
     * unresolved.
     */
    String rejected(String method, String json, Object... args) throws Exception {
        PluginCall call = bridge.call("FenraRaDb", method, String.format(json, args));
        assertTrue(method + ": " + call.outcome(), call.isSettled() && !call.isResolved());
        return call.getErrorMessage();
    }

    /**
     * Returns the stored trip, including the Trip_ID the plugin assigned.
     */
    JSONObject trip(String stamp) throws Exception {
        return db("addTrip", P + "tripJson:{FileStamp:'%s', Status:'open', Crew:['Ann','Bo']}}", stamp).getJSONObject("trip");
    }

    JSONArray bunches() throws Exception {
        return db("getBunches", PS).getJSONArray("bunches");
    }

    /**
     * Every action goes to trip stamp S1 and bunch 1. A non-empty extra is spliced in after
     * bunchId:1, so it must start with a comma.
     */
    void action(String type, String ts, String extra) throws Exception {
        db("addAction", P + "tripStamp:'S1', action:{type:'%s', timestamp:'%s', bunchId:1%s}}", type, ts, extra);
    }

    @Test
    public void tripsAreNumberedListedUpdatedAndHidden() throws Exception {
        // In an empty season, trip numbers start at 1 and step by one.
        assertEquals(1, trip("20250501_0600").getInt("Trip_ID"));
        assertEquals(2, trip("20250502_0600").getInt("Trip_ID"));
        // Opened read-only straight from the profile's database file to check season_year, a
        // column the plugin calls do not return here. Both trips must share the value 2025.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(
                new File(app.getFilesDir(), "FenraRa4/profiles/p1/profile.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = raw.rawQuery("SELECT DISTINCT season_year FROM trips", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2025, c.getInt(0));
            assertEquals(1, c.getCount());
        } finally {
            raw.close();
        }
        // Trips come back in the order added, and array fields such as Crew survive the round
        // trip.
        JSONArray trips = db("getTrips", PS).getJSONArray("trips");
        assertEquals(2, trips.length());
        assertEquals("20250501_0600", trips.getJSONObject(0).getString("FileStamp"));
        assertEquals("20250502_0600", trips.getJSONObject(1).getString("FileStamp"));
        assertEquals("Bo", trips.getJSONObject(0).getJSONArray("Crew").getString(1));

        // Only the Status key changes. After deleteTrip, getTrips lists just this trip and keeps
        // its closed status.
        JSObject updated = db("updateTrip", "{profileId:'p1', fileStamp:'20250501_0600', changes:{Status:'closed'}}");
        assertEquals("closed", updated.getJSONObject("trip").getString("Status"));
        db("deleteTrip", "{profileId:'p1', fileStamp:'20250502_0600'}");
        trips = db("getTrips", PS).getJSONArray("trips");
        assertEquals(1, trips.length());
        assertEquals("closed", trips.getJSONObject(0).getString("Status"));
        // A trip without a FileStamp is rejected.
        assertEquals("tripJson.FileStamp is required and cannot be empty",
                rejected("addTrip", P + "tripJson:{Status:'open'}}"));
    }

    @Test
    public void tripNumberSkipsNumbersStillUsedByCatchesAndActions() throws Exception {
        // The season has no trips yet, but trip 1 is in a bunch's catch history and trip 2 in an action.
        db("createBunches", P + "bunches:[{id:1, catch_history:[{timestamp:'%s', Trip_ID:1}]}]}", T1);
        action("HAUL", T1, ", Trip_ID:2");
        // Numbers 1 and 2 are already held by the catch entry and the action, so the first real
        // trip gets 3.
        assertEquals(3, trip("20250501_0600").getInt("Trip_ID"));
        // The next one follows the highest trip number.
        assertEquals(4, trip("20250502_0600").getInt("Trip_ID"));
    }

    @Test
    public void bunchesAreCreatedAndChanged() throws Exception {
        // Bunches given only id and type come back with Active true and an empty beacons array.
        db("createBunches", P + "bunches:[{id:1, type:'std'}, {id:2, type:'std'}]}");
        JSONArray list = bunches();
        assertEquals(2, list.length());
        for (int i = 0; i < 2; i++) {
            assertEquals(i + 1, list.getJSONObject(i).getInt("id"));
            assertTrue(list.getJSONObject(i).getBoolean("Active"));
            assertEquals(0, list.getJSONObject(i).getJSONArray("beacons").length());
        }
        // updateBunch changes one bunch, and updateBunchesBulk applies the same changes to each
        // listed id. updateBunchesBulkMerge takes [id, changes] pairs and returns the full list.
        db("updateBunch", P + "bunchId:1, changes:{notes:'deep'}}");
        db("updateBunchesBulk", P + "bunchIds:[1,2], changes:{bunch_status:'SET'}}");
        list = db("updateBunchesBulkMerge", P + "patches:[[2, {type:'big', trap_qty:12}]]}").getJSONArray("bunches");
        assertEquals("deep", list.getJSONObject(0).getString("notes"));
        assertEquals("SET", list.getJSONObject(0).getString("bunch_status"));
        assertEquals("SET", list.getJSONObject(1).getString("bunch_status"));
        assertEquals("big", list.getJSONObject(1).getString("type"));
        assertEquals(12, list.getJSONObject(1).getInt("trap_qty"));
        // Bunch 1 keeps its type because only bunch 2 was patched, so changes merge into a bunch
        // rather than replace it.
        assertEquals("std", list.getJSONObject(0).getString("type"));
        // An id with no bunch rejects.
        assertEquals("Bunch not found", rejected("updateBunch", P + "bunchId:9, changes:{notes:'x'}}"));
    }

    @Test
    public void activeDefaultsOnCreateAndChange() throws Exception {
        // New bunches: absent or null Active is active; only true keeps it, anything else clears it.
        db("createBunches", P + "bunches:[{id:1}, {id:2, Active:null}, {id:3, Active:false}, {id:4, Active:'true'}]}");
        JSONArray list = bunches();
        assertTrue(list.getJSONObject(0).getBoolean("Active"));
        assertTrue(list.getJSONObject(1).getBoolean("Active"));
        assertFalse(list.getJSONObject(2).getBoolean("Active"));
        assertFalse(list.getJSONObject(3).getBoolean("Active"));
        // Changes: true activates, a string "true" deactivates, an absent Active leaves it as it is.
        db("updateBunchesBulkMerge", P + "patches:[[3, {Active:true}], [1, {Active:'true'}], [2, {notes:'n'}]]}");
        list = bunches();
        assertFalse(list.getJSONObject(0).getBoolean("Active"));
        assertTrue(list.getJSONObject(1).getBoolean("Active"));
        assertTrue(list.getJSONObject(2).getBoolean("Active"));
        // A new trap is active unless active is false.
        assertTrue(db("createTrap", P + "bunchId:1, value:'T1'}").getJSONObject("trap").getBoolean("active"));
        assertFalse(db("createTrap", P + "bunchId:1, value:'T2', active:false}").getJSONObject("trap").getBoolean("active"));
    }

    @Test
    public void actionsAreOrderedEditedDeletedAndGiveBunchHistory() throws Exception {
        // The actions are added as T2, T3, T1, so getActions must sort by timestamp, not
        // insertion.
        action("HAUL", T2, "");
        action("SET", T3, "");
        action("SET", T1, "");
        JSONArray actions = db("getActions", P + "tripStamp:'S1'}").getJSONArray("actions");
        assertEquals(3, actions.length());
        assertEquals(T1, actions.getJSONObject(0).getString("timestamp"));
        assertEquals(T3, actions.getJSONObject(2).getString("timestamp"));

        // All three actions are for bunch 1. A limit of 2 keeps the two latest, T2 and T3, listed
        // oldest first.
        JSONArray events = db("getBunchPositionHistory", P + "bunchId:1, limit:2}").getJSONArray("events");
        assertEquals(2, events.length());
        assertEquals(T2, events.getJSONObject(0).getString("timestamp"));
        assertEquals(T3, events.getJSONObject(1).getString("timestamp"));

        // The action is found by its timestamp. The result is flagged edited, with an edited_at
        // string ending in Z.
        JSONObject edited = db("updateAction", P + "tripStamp:'S1', timestamp:'%s', patch:{Location:{lat:44.5}}}", T2)
                .getJSONObject("action");
        assertTrue(edited.getBoolean("edited"));
        assertTrue(edited.getString("edited_at").endsWith("Z"));

        // The removed action is returned. T1's action was the SET added last, and afterwards the
        // first listed is the T2 action edited above.
        JSONObject removed = db("deleteActionByTimestamp", P + "tripStamp:'S1', timestamp:'%s'}", T1).getJSONObject("action");
        assertEquals("SET", removed.getString("type"));
        actions = db("getActions", P + "tripStamp:'S1'}").getJSONArray("actions");
        assertEquals(2, actions.length());
        assertTrue(actions.getJSONObject(0).getBoolean("edited"));
    }

    @Test
    public void updateActionMergesThePatchOntoTheStoredAction() throws Exception {
        action("HAUL", T1, ", Trip_ID:4, Location:{lat:44.1, lon:-66.2}, undo:{bunch_status:'SET'}");
        db("updateAction", P + "tripStamp:'S1', timestamp:'%s', patch:{type:'SET', Location:{lat:45}}}", T1);
        JSONObject stored = db("getActions", P + "tripStamp:'S1'}").getJSONArray("actions").getJSONObject(0);
        // Patched keys replace whole values; keys the patch leaves out keep their stored values.
        assertEquals("SET", stored.getString("type"));
        assertEquals(45, stored.getJSONObject("Location").getInt("lat"));
        assertFalse(stored.getJSONObject("Location").has("lon"));
        // Trip_ID and bunchId were set only when the action was added, so they show the untouched
        // keys.
        assertEquals(4, stored.getInt("Trip_ID"));
        assertEquals(1, stored.getInt("bunchId"));
        assertEquals("SET", stored.getJSONObject("undo").getString("bunch_status"));
        assertTrue(stored.getBoolean("edited"));
        // A timestamp with no stored action rejects, even when the patch is empty.
        assertEquals("Action not found", rejected("updateAction", P + "tripStamp:'S1', timestamp:'%s', patch:{}}", T2));
    }

    @Test
    public void catchEntriesAreEditedAndDeletedByTimestamp() throws Exception {
        // Bunch 1 starts with two catch entries, at T1 and T2.
        db("createBunches", P + "bunches:[{id:1, catch_history:[{timestamp:'%s', catch:{canners:1, markets:2}},"
                + " {timestamp:'%s', catch:{canners:3, markets:4}}]}]}", T1, T2);
        // The patch's catch replaces the whole catch object. markets 4 does not survive and comes
        // back present as 0, and total is recomputed to 5 from the new catch.
        JSONObject entry = db("editBunchCatch", P + "bunchId:1, timestamp:'%s', changes:{catch:{canners:5}}}", T2)
                .getJSONObject("entry");
        assertEquals(5, entry.getJSONObject("catch").getDouble("canners"), 0);
        assertEquals(0, entry.getJSONObject("catch").getDouble("markets"), 0);
        assertEquals(5, entry.getDouble("total"), 0);
        assertTrue(entry.getBoolean("edited"));

        // Deleting T1's entry leaves T2's entry with its edited total.
        db("deleteBunchCatch", P + "bunchId:1, timestamp:'%s'}", T1);
        JSONArray history = bunches().getJSONObject(0).getJSONArray("catch_history");
        assertEquals(1, history.length());
        assertEquals(T2, history.getJSONObject(0).getString("timestamp"));
        assertEquals(5, history.getJSONObject(0).getDouble("total"), 0);
        // Deleting the same timestamp a second time rejects.
        assertEquals("Catch entry not found", rejected("deleteBunchCatch", P + "bunchId:1, timestamp:'%s'}", T1));
    }

    @Test
    public void catchLookupMatchesWithin100Milliseconds() throws Exception {
        // Bunch 2's only entry has a timestamp that does not parse.
        db("createBunches", P + "bunches:[{id:1, catch_history:[{timestamp:'%s', catch:{canners:1}}]},"
                + " {id:2, catch_history:[{timestamp:'n/a', catch:{canners:7}}]}]}", T1);
        // A timestamp exactly 100 ms after T1 misses.
        assertEquals("Catch entry not found",
                rejected("editBunchCatch", P + "bunchId:1, timestamp:'2025-05-01T06:00:00.100Z', changes:{}}"));
        // A timestamp that does not parse matches no entry, not even one whose own timestamp does not parse.
        assertEquals("Catch entry not found", rejected("deleteBunchCatch", P + "bunchId:2, timestamp:'2025-05-01T06:00:00Z'}"));
        // Exactly 100 ms before T1 also misses.
        assertEquals("Catch entry not found",
                rejected("deleteBunchCatch", P + "bunchId:1, timestamp:'2025-05-01T05:59:59.900Z'}"));
        db("editBunchCatch", P + "bunchId:1, timestamp:'2025-05-01T05:59:59.901Z', changes:{catch:{markets:2}}}");
        db("deleteBunchCatch", P + "bunchId:1, timestamp:'2025-05-01T06:00:00.099Z'}");
        assertEquals(0, bunches().getJSONObject(0).getJSONArray("catch_history").length());
    }

    @Test
    public void tempReadingsKeepTheTypeOfTheirTime() throws Exception {
        // The first reading's time is a number and the second an ISO string. Each keeps its own
        // JSON type.
        db("addTempReading", P + "tripStamp:'S1', reading:{mac:'AA', temp:4.5, latt:44.1, long:-66.2, time:1746079200000}}");
        db("addTempReading", P + "tripStamp:'S1', reading:{mac:'AA', temp:5.0, time:'%s'}}", T2);
        JSONArray readings = db("getTempLog", P + "tripStamp:'S1'}").getJSONArray("readings");
        assertEquals(2, readings.length());
        // Comparing with a Long object means the time must come back as a long, not a double or a
        // string.
        assertEquals(1746079200000L, readings.getJSONObject(0).get("time"));
        assertEquals(-66.2, readings.getJSONObject(0).getDouble("long"), 0);
        assertEquals(T2, readings.getJSONObject(1).get("time"));
        // The string-timed reading is deleted by its exact time string, leaving the numeric one.
        db("deleteTempReading", P + "tripStamp:'S1', time:'%s'}", T2);
        readings = db("getTempLog", P + "tripStamp:'S1'}").getJSONArray("readings");
        assertEquals(1, readings.length());
        assertEquals(4.5, readings.getJSONObject(0).getDouble("temp"), 0);
    }

    @Test
    public void gpsTrailIsAppendedSeededFromLegacyJsonAndGuarded() throws Exception {
        // Two appends to S1 accumulate in order into three points.
        db("appendGpsTrail", "{profileId:'p1', tripStamp:'S1', newPoints:[{lat:1}, {lat:2}]}");
        db("appendGpsTrail", "{profileId:'p1', tripStamp:'S1', newPoints:[{lat:3}]}");
        JSONArray points = db("loadGpsTrail", "{profileId:'p1', tripStamp:'S1'}").getJSONArray("points");
        assertEquals(3, points.length());
        for (int i = 0; i < 3; i++) assertEquals(i + 1, points.getJSONObject(i).getInt("lat"));

        // A JSON trail file for S2 is placed in the profile's gps dir before anything has been
        // appended for S2.
        File legacy = new File(app.getFilesDir(), "FenraRa4/profiles/p1/gps/S2_GPS.json");
        legacy.getParentFile().mkdirs();
        Files.write(legacy.toPath(), "[{\"lat\":10},{\"lat\":11}]".getBytes(UTF_8));
        // With nothing appended yet, loading returns the JSON file's two points.
        assertEquals(2, db("loadGpsTrail", "{profileId:'p1', tripStamp:'S2'}").getJSONArray("points").length());
        // The append builds on the JSON points, so the trail holds the two old points and then the
        // new one, and an S2_GPS.log file appears beside them.
        db("appendGpsTrail", "{profileId:'p1', tripStamp:'S2', newPoints:[{lat:12}]}");
        points = db("loadGpsTrail", "{profileId:'p1', tripStamp:'S2'}").getJSONArray("points");
        assertEquals(3, points.length());
        assertEquals(10, points.getJSONObject(0).getInt("lat"));
        assertEquals(12, points.getJSONObject(2).getInt("lat"));
        assertTrue(new File(legacy.getParentFile(), "S2_GPS.log").isFile());

        // Resolved from p1's gps dir, this stamp would point into p2's, and the call is rejected.
        assertTrue(rejected("loadGpsTrail", "{profileId:'p1', tripStamp:'../../p2/gps/S1'}").startsWith("loadGpsTrail failed"));
    }

    @Test
    public void trapsAreCreatedUpdatedMovedAndDeletedWithTheirMoves() throws Exception {
        // The trap is created in bunch 1, and its id is generated.
        int id = db("createTrap", P + "bunchId:1, value:'T1'}").getJSONObject("trap").getInt("id");
        JSONObject trap = db("updateTrap", "{profileId:'p1', trapId:%d, changes:{value:'T9', active:false}}", id).getJSONObject("trap");
        assertEquals("T9", trap.getString("value"));
        assertFalse(trap.getBoolean("active"));
        // moveTrap changes the trap's bunch and records a move from bunch 1 to 2 with the given
        // movedAt.
        trap = db("moveTrap", "{profileId:'p1', trapId:%d, toBunchId:2, movedAt:'%s'}", id, T1).getJSONObject("trap");
        assertEquals(2, trap.getInt("bunchId"));
        JSONArray traps = db("getTraps", PS).getJSONArray("traps");
        assertEquals(1, traps.length());
        assertEquals(2, traps.getJSONObject(0).getInt("bunchId"));
        JSONArray moves = db("getTagMoves", "{profileId:'p1', trapId:%d}", id).getJSONArray("moves");
        assertEquals(1, moves.length());
        assertEquals(1, moves.getJSONObject(0).getInt("fromBunchId"));
        assertEquals(2, moves.getJSONObject(0).getInt("toBunchId"));
        assertEquals(T1, moves.getJSONObject(0).getString("movedAt"));

        // Deleting the trap also removes its moves.
        db("deleteTrap", "{profileId:'p1', trapId:%d}", id);
        assertEquals(0, db("getTraps", PS).getJSONArray("traps").length());
        assertEquals(0, db("getTagMoves", "{profileId:'p1', trapId:%d}", id).getJSONArray("moves").length());
    }

    @Test
    public void fuelEntriesAreAddedUpdatedAndDeleted() throws Exception {
        // The first entry carries a trip_id; the second has only date and liters.
        int id = db("addFuelEntry", P + "entry:{date:'2025-05-01', liters:120.5, price:1.9, trip_id:1}}").getJSONObject("entry").getInt("id");
        db("addFuelEntry", P + "entry:{date:'2025-05-02', liters:80}}");
        // Changes merge into the entry: liters is replaced, notes is added and trip_id is kept.
        JSONObject entry = db("updateFuelEntry", P + "id:%d, changes:{liters:130, notes:'full'}}", id).getJSONObject("entry");
        assertEquals(130, entry.getDouble("liters"), 0);
        assertEquals("full", entry.getString("notes"));
        assertEquals(1, entry.getInt("trip_id"));
        db("deleteFuelEntry", "{profileId:'p1', id:%d}", id);
        JSONArray entries = db("getFuelLog", PS).getJSONArray("entries");
        assertEquals(1, entries.length());
        assertEquals("2025-05-02", entries.getJSONObject(0).getString("date"));
    }

    @Test
    public void beaconRegistryAndBunchLinks() throws Exception {
        db("createBunches", P + "bunches:[{id:1}, {id:2}]}");
        // Syncing replaces the whole registry. OLD from the first sync is gone, which the count of
        // 2 below shows.
        db("syncBeaconRegistry", "{profileId:'p1', registry:{OLD:{type:'x'}}}");
        db("syncBeaconRegistry", "{profileId:'p1', registry:{AA:{type:'temp', last:{lat:44.1, battery:90}, history:[1,2]}, BB:{}}}");
        // Bunch 1 is linked to AA and BB, then BB is reset to bunch 2 only. Bunch 1 ends with AA
        // and bunch 2 with BB.
        db("setBunchBeacons", "{profileId:'p1', bunchNumber:1, macs:['AA','BB']}");
        db("setBeaconBunches", "{profileId:'p1', mac:'BB', bunchNumbers:[2]}");
        JSONObject registry = db("getBeacons", "{profileId:'p1'}").getJSONObject("registry");
        assertEquals(2, registry.length());
        assertEquals("temp", registry.getJSONObject("AA").getString("type"));
        assertEquals(90, registry.getJSONObject("AA").getJSONObject("last").getInt("battery"));
        // isNull holds whether lon is absent or stored as JSON null.
        assertTrue(registry.getJSONObject("AA").getJSONObject("last").isNull("lon"));
        assertEquals(2, registry.getJSONObject("AA").getJSONArray("history").length());
        // BB was synced with no history and gets none.
        assertFalse(registry.getJSONObject("BB").has("history"));
        JSONArray list = bunches();
        assertEquals("[\"AA\"]", list.getJSONObject(0).getJSONArray("beacons").toString());
        assertEquals("[\"BB\"]", list.getJSONObject(1).getJSONArray("beacons").toString());
    }

    @Test
    public void seasonsProfilesAndSettings() throws Exception {
        // The trip creates season 2025-2026, and the bunches create 2024-2025 for the same
        // profile.
        trip("20250501_0600");
        db("createBunches", "{profileId:'p1', seasonLabel:'2024-2025', bunches:[{id:1}]}");
        JSONArray seasons = db("getSeasons", "{profileId:'p1'}").getJSONArray("seasons");
        assertEquals(2, seasons.length());
        assertTrue(seasons.toString().contains("2025-2026") && seasons.toString().contains("2024-2025"));
        // Called only for its effect: afterwards getProfiles lists p2 alongside p1.
        db("getSeasons", "{profileId:'p2'}");
        JSONArray profiles = db("getProfiles", "{}").getJSONArray("profiles");
        assertEquals(2, profiles.length());
        assertTrue(profiles.toString().contains("p1") && profiles.toString().contains("p2"));

        // A key that was never set returns a null value rather than rejecting.
        assertTrue(db("getSetting", "{key:'units'}").isNull("value"));
        db("setSetting", "{key:'units', value:'kg'}");
        db("setSetting", "{key:'sqlite_storage_enabled', value:'true'}");
        assertEquals("kg", db("getSetting", "{key:'units'}").getString("value"));
        // Only the two keys set above are stored, and app-wide settings are written to app.db
        // under the app files dir.
        JSONObject all = db("getAllSettings", "{}").getJSONObject("settings");
        assertEquals(2, all.length());
        assertEquals("true", all.getString("sqlite_storage_enabled"));
        assertTrue(new File(app.getFilesDir(), "FenraRa4/app.db").isFile());

        // Profile settings are kept per profile, so p2 sees none of p1's.
        db("setProfileSetting", "{profileId:'p1', key:'boat', value:'Sea'}");
        assertEquals("Sea", db("getProfileSettings", "{profileId:'p1'}").getJSONObject("settings").getString("boat"));
        assertEquals(0, db("getProfileSettings", "{profileId:'p2'}").getJSONObject("settings").length());
    }
}
