/*
 * Opens one SQLite database per application id, kept as profile.db in a per-id folder under the
 * app's files directory, and defines its schema. The constructor resolves the path and creates the
 * folder before SQLiteOpenHelper sees it. onCreate builds the latest schema in one pass, while
 * onUpgrade replays only the version steps an older database lacks. populateTrapsFromBunches turns
 * the JSON tag lists stored in bunches into rows of traps and is run during the version-4 step.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-profile SQLite database, stored as {@code profile.db} in the
 * profile's own folder under the app's files directory.
 */
public final class ProfileDatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the stored version and calls onUpgrade with the old one.
     * Each raise therefore needs a matching oldVersion < N step there and the same change in
     * onCreate.
     */
    private static final int SCHEMA_VERSION = 5;

    // Creates the profile folder if needed and returns the database file path.
    private static String databasePath(Context ctx, String applicationId) {
        // applicationId is used as a path segment as it stands, so each id gets its own database
        // file; the folder is made first so the file can be created inside it.
        File profileRoot = new File(ctx.getFilesDir(),
                "FenraRa4/profiles/" + applicationId);
        if (!profileRoot.exists()) profileRoot.mkdirs();
        return new File(profileRoot, "profile.db").getAbsolutePath();
    }

    public ProfileDatabaseHelper(Context ctx, String applicationId) {
        // databasePath runs before the superclass constructor because arguments are evaluated
        // first. The null factory selects the default cursor factory.
        super(ctx, databasePath(ctx, applicationId), null, SCHEMA_VERSION);
    }

    /**
     * Runs only when the database is first created, and onUpgrade is not called for it. Every
     * table therefore appears here in its latest form, including the tables and columns that
     * onUpgrade adds.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS beacons ("
                + " mac TEXT PRIMARY KEY,"
                + " type TEXT, category TEXT,"
                + " last_lat REAL, last_lon REAL, last_time TEXT,"
                + " last_battery INTEGER, last_temp REAL,"
                + " history TEXT)");

        // removed defaults to 0 when an insert omits it; actions and temp_log hold a trip_stamp
        // column indexed together with season_label.
        db.execSQL("CREATE TABLE IF NOT EXISTS trips ("
                + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " stamp TEXT,"
                + " season_label TEXT,"
                + " season_year INTEGER,"
                + " removed INTEGER DEFAULT 0,"
                + " trip_number INTEGER,"
                + " status TEXT,"
                + " open_date TEXT,"
                + " open_timestamp TEXT,"
                + " close_timestamp TEXT,"
                + " crew TEXT, notes TEXT, weights TEXT,"
                + " canners_qty REAL, markets_qty REAL, total_qty REAL,"
                + " bunches_hauled INTEGER, bunches_set INTEGER,"
                + " canners_weight REAL, markets_weight REAL,"
                + " total_weight REAL,"
                + " distance_traveled REAL,"
                + " total_soak_minutes REAL,"
                + " soak_sample_count INTEGER,"
                + " has_meta INTEGER)");

        // last_soak_minutes appears here so new databases match those given the column by the
        // version-5 ALTER TABLE.
        db.execSQL("CREATE TABLE IF NOT EXISTS bunches ("
                + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " bunch_number INTEGER,"
                + " season_label TEXT, season_year INTEGER,"
                + " active INTEGER, type TEXT, bunch_status TEXT,"
                + " trap_qty INTEGER,"
                + " trip_set INTEGER, trip_set_time TEXT,"
                + " trip_haul INTEGER, trip_haul_time TEXT,"
                + " trip_catch INTEGER, trip_catch_time TEXT,"
                + " product_status TEXT, product_bait TEXT,"
                + " set_bait TEXT, notes TEXT,"
                + " location TEXT, product_location TEXT,"
                + " last_catch TEXT, trap_labels TEXT,"
                + " tags TEXT, beacons TEXT, catch_history TEXT,"
                + " last_soak_minutes REAL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_bunches_season_label "
                + "ON bunches(season_label)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_bunches_season "
                + "ON bunches(season_year)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_bunches_number "
                + "ON bunches(bunch_number)");

        db.execSQL("CREATE TABLE IF NOT EXISTS actions ("
                + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " trip_stamp TEXT,"
                + " season_label TEXT, season_year INTEGER,"
                + " timestamp TEXT, type TEXT,"
                + " bunch_id INTEGER, trip_number INTEGER,"
                + " location TEXT, undo_state TEXT, new_state TEXT,"
                + " edited INTEGER DEFAULT 0,"
                + " edited_at TEXT)");
        // Because trip_stamp comes first, this index serves lookups on trip_stamp alone as well as
        // on both columns.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_actions_trip "
                + "ON actions(trip_stamp, season_label)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_actions_bunch "
                + "ON actions(bunch_id)");

        db.execSQL("CREATE TABLE IF NOT EXISTS temp_log ("
                + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " trip_stamp TEXT,"
                + " season_label TEXT, season_year INTEGER,"
                + " mac TEXT, temp REAL, latt REAL, lon REAL,"
                + " head REAL, time BLOB)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_temp_trip "
                + "ON temp_log(trip_stamp, season_label)");

        db.execSQL("CREATE TABLE IF NOT EXISTS fuel_log ("
                + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " season_label TEXT, season_year INTEGER,"
                + " entry_date TEXT, liters REAL,"
                + " price REAL, level REAL, notes TEXT,"
                + " logged_at TEXT, trip_number INTEGER)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_fuel_season "
                + "ON fuel_log(season_label)");

        // Profile-scoped settings (key-value).
        db.execSQL("CREATE TABLE IF NOT EXISTS settings ("
                + " key TEXT PRIMARY KEY,"
                + " value TEXT)");

        // Sensor → bunch assignments, one (mac, bunch) row per pair.
        db.execSQL("CREATE TABLE IF NOT EXISTS beacon_bunch_links ("
                + " mac TEXT NOT NULL,"
                + " bunch_number INTEGER NOT NULL,"
                + " PRIMARY KEY (mac, bunch_number))");

        // active defaults to 1. Rows written by populateTrapsFromBunches hold a bunch number in
        // current_bunch_id, not a bunches id.
        db.execSQL("CREATE TABLE IF NOT EXISTS traps ("
                + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " season_label TEXT,"
                + " season_year INTEGER,"
                + " tag_value TEXT,"
                + " active INTEGER DEFAULT 1,"
                + " current_bunch_id INTEGER)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_traps_season_label "
                + "ON traps(season_label)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_traps_current_bunch "
                + "ON traps(current_bunch_id)");
        // trap_id is required, while both bunch columns may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS tag_moves ("
                + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " trap_id INTEGER NOT NULL,"
                + " from_bunch_id INTEGER,"
                + " to_bunch_id INTEGER,"
                + " moved_at TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tag_moves_trap "
                + "ON tag_moves(trap_id)");
    }

    /**
     * Walks {@code bunches} and inserts one row in {@code traps} per
     * tag object found in each bunch's tags JSON. Used from
     * {@link #onUpgrade(SQLiteDatabase, int, int)} when the traps
     * table is first introduced.
     *
     * <p>Skips a bunch if a trap row already exists for its season
     * and bunch number. When {@code onlySeason} is non-null only
     * bunches of that season are read.
     */
    public static void populateTrapsFromBunches(SQLiteDatabase db, String onlySeason) {
        // When onlySeason is null both stay null and the query reads every bunch.
        String where = onlySeason != null ? "season_label = ?" : null;
        String[] args = onlySeason != null ? new String[]{onlySeason} : null;
        try (Cursor bc = db.query(
                "bunches",
                new String[]{"bunch_number", "season_label",
                        "season_year", "tags"},
                where, args, null, null, null)) {
            while (bc.moveToNext()) {
                // Bunches with no number or no tags JSON produce no traps; a null season label or
                // year is carried through as null.
                if (bc.isNull(0) || bc.isNull(3)) continue;
                int bunchNumber = bc.getInt(0);
                String seasonLabel = bc.isNull(1) ? null : bc.getString(1);
                Integer seasonYear = bc.isNull(2) ? null : bc.getInt(2);
                String tagsJson = bc.getString(3);
                // Skip bunches that already have a trap row.
                try (Cursor existing = db.query("traps", new String[]{"id"},
                        "season_label = ? AND current_bunch_id = ?",
                        new String[]{String.valueOf(seasonLabel),
                                String.valueOf(bunchNumber)},
                        null, null, null)) {
                    // Any existing row skips the whole bunch, so running the method again over a
                    // labelled season adds no second set of traps for it.
                    if (existing.getCount() > 0) continue;
                }
                JSONArray arr;
                // Malformed JSON skips only this bunch, and the loop goes on to the next one.
                try { arr = new JSONArray(tagsJson); }
                catch (JSONException e) { continue; }
                for (int i = 0; i < arr.length(); i++) {
                    // optJSONObject gives null for entries that are not objects, such as strings
                    // or numbers, so only object entries become traps.
                    JSONObject tag = arr.optJSONObject(i);
                    if (tag == null) continue;
                    ContentValues cv =
                            new ContentValues();
                    cv.put("season_label", seasonLabel);
                    if (seasonYear != null) cv.put("season_year", seasonYear);
                    else cv.putNull("season_year");
                    // A missing or JSON-null value is stored as SQL NULL, and any other value goes
                    // through toString; for example, 12 becomes "12".
                    Object valObj = tag.has("value") && !tag.isNull("value")
                            ? tag.opt("value") : null;
                    cv.put("tag_value", valObj != null
                            ? valObj.toString() : null);
                    Object actObj = tag.has("active")
                            ? tag.opt("active") : null;
                    // Stores 1 when the key is absent or holds Boolean true, and 0 otherwise,
                    // including for false, the string "true" and JSON null.
                    cv.put("active", Boolean.TRUE.equals(actObj) || actObj == null ? 1 : 0);
                    cv.put("current_bunch_id", bunchNumber);
                    // Each object entry gets its own row, so two tags with equal values in one
                    // bunch give two rows.
                    db.insert("traps", null, cv);
                }
            }
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are separate ifs, not else-ifs, so they run cumulatively in order. For
        // example, oldVersion 3 runs only the version-4 and version-5 steps, while version 1 runs
        // all four.
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS settings ("
                    + " key TEXT PRIMARY KEY,"
                    + " value TEXT)");
        }
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS beacon_bunch_links ("
                    + " mac TEXT NOT NULL,"
                    + " bunch_number INTEGER NOT NULL,"
                    + " PRIMARY KEY (mac, bunch_number))");
        }
        if (oldVersion < 4) {
            // Introduce the traps table and the tag_moves history of
            // trap reassignments.
            db.execSQL("CREATE TABLE IF NOT EXISTS traps ("
                    + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " season_label TEXT,"
                    + " season_year INTEGER,"
                    + " tag_value TEXT,"
                    + " active INTEGER DEFAULT 1,"
                    + " current_bunch_id INTEGER)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_traps_season_label "
                    + "ON traps(season_label)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_traps_current_bunch "
                    + "ON traps(current_bunch_id)");
            db.execSQL("CREATE TABLE IF NOT EXISTS tag_moves ("
                    + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " trap_id INTEGER NOT NULL,"
                    + " from_bunch_id INTEGER,"
                    + " to_bunch_id INTEGER,"
                    + " moved_at TEXT)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_tag_moves_trap "
                    + "ON tag_moves(trap_id)");
            // Backfill traps from the existing bunches.tags.
            populateTrapsFromBunches(db, null);
        }
        // SQLite's ADD COLUMN has no IF NOT EXISTS form, so adding it again to a table that
        // already has the column fails; the version guard keeps this step to older databases.
        if (oldVersion < 5) {
            // Per-bunch soak duration.
            db.execSQL("ALTER TABLE bunches ADD COLUMN last_soak_minutes REAL");
        }
    }
}
