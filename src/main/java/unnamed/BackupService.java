package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.fenrara.app.plugins.FenraRaDbPlugin;
import com.getcapacitor.JSObject;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

/**
 * Local backups: writes the JSON mirror of the SQLite data (by default into
 * {@link SqlMirrorStorage#getMirrorDir}'s folder) in the legacy layout that
 * {@code LegacyDataBootstrap.bootstrapProfiles} imports back:
 * <pre>
 * settings.json                                  app_settings as key -> value
 * profiles/&lt;profile&gt;/seasons/&lt;season&gt;/
 *     bunches.json  (each bunch with its linked beacons)   trips.json (trips not soft-deleted)
 *     fuel.json     traps.json (each trap with its moves)  beacons.json (the beacon registry)
 *     trips/&lt;stamp&gt;/Actions.json, temp.json, GPS_v3.log  (every trip, soft-deleted ones too)
 * </pre>
 * A soft-deleted trip keeps its folder and has no trips.json entry, which the importer reads as a
 * removed trip. Each file is written as "name.tmp" and renamed, so the zip and the Drive sync (which
 * skips .tmp files) never see half a file. The second argument of the backup calls is the target
 * folder; null, as at every caller, means the mirror folder.
 *
 * Also the small file and content-resolver helpers of the USB and folder plugins.
 */
public final class BackupService {

    private static final String TAG = "BackupService";

    private static final String SEASONS_SQL =
            "SELECT season_label FROM trips WHERE season_label IS NOT NULL"
            + " UNION SELECT season_label FROM bunches WHERE season_label IS NOT NULL"
            + " UNION SELECT season_label FROM fuel_log WHERE season_label IS NOT NULL"
            + " UNION SELECT season_label FROM traps WHERE season_label IS NOT NULL";

    private BackupService() {
    }

    /** FenraRaDb.backupNow: the whole mirror, every profile and the app settings. */
    public static void backupAll(Context ctx, File targetDir) {
        backupAllProfiles(ctx, targetDir);
    }

    /** Before a Drive sync: brings the mirror up to date so the sync uploads current data. */
    public static void prepare(Context ctx, File targetDir) {
        backupAll(ctx, targetDir);
    }

    /** Every profile folder under FenraRa4/profiles that holds a database. */
    public static void backupAllProfiles(Context ctx, File targetDir) {
        File[] dirs = new File(ctx.getFilesDir(), "FenraRa4/profiles").listFiles(new DirectoryFilter());
        writeSettings(ctx, targetDir);
        if (dirs == null) return;
        for (File dir : dirs) {
            backupProfile(ctx, dir.getName(), targetDir);
        }
    }

    public static void backupProfile(Context ctx, String profileId) {
        writeSettings(ctx, null);
        backupProfile(ctx, profileId, null);
    }

    /** The profile the service was last told about ("fenrara" preferences), or null. */
    public static String getCurrentProfileId(Context ctx) {
        String profile = ctx.getSharedPreferences("fenrara", Context.MODE_PRIVATE).getString("profile", null);
        return profile == null || profile.isEmpty() ? null : profile;
    }

    private static File mirrorRoot(Context ctx, File targetDir) {
        return targetDir != null ? targetDir : new File(ctx.getFilesDir(), SqlMirrorStorage.MIRROR_PATH);
    }

    private static void writeSettings(Context ctx, File targetDir) {
        AppDatabaseHelper helper = new AppDatabaseHelper(ctx);
        try {
            JSObject settings = FenraRaDbPlugin.queryKeyValueTable(helper.getReadableDatabase(), "app_settings");
            writeAtomically(new File(mirrorRoot(ctx, targetDir), "settings.json"), settings.toString());
        } finally {
            helper.close();
        }
    }

    private static void backupProfile(Context ctx, String profileId, File targetDir) {
        // A profile without a database has nothing to mirror; opening it would create an empty one.
        if (!new File(ctx.getFilesDir(), "FenraRa4/profiles/" + profileId + "/profile.db").exists()) {
            Log.w(TAG, "No database for profile " + profileId + " - nothing to back up");
            return;
        }
        File seasonsDir = new File(mirrorRoot(ctx, targetDir), "profiles/" + profileId + "/seasons");
        File gpsDir = new File(ctx.getFilesDir(), "FenraRa4/profiles/" + profileId + "/gps");
        ProfileDatabaseHelper helper = new ProfileDatabaseHelper(ctx, profileId);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            String beacons = FenraRaDbPlugin.buildBeaconRegistry(db).toString();
            List<String> seasons = new ArrayList<>();
            try (Cursor c = db.rawQuery(SEASONS_SQL, null)) {
                while (c.moveToNext()) seasons.add(c.getString(0));
            }
            for (String season : seasons) {
                File dir = new File(seasonsDir, season);
                String[] args = {season};
                writeAtomically(new File(dir, "bunches.json"), FenraRaDbPlugin.queryBunches(db, season).toString());
                writeAtomically(new File(dir, "beacons.json"), beacons);
                writeAtomically(new File(dir, "fuel.json"), queryRows(db, "fuel_log", "season_label = ?", args, "id").toString());

                JSONArray traps = queryRows(db, "traps", "season_label = ?", args, "id");
                for (int i = 0; i < traps.length(); i++) {
                    JSObject trap = (JSObject) traps.optJSONObject(i);
                    trap.put("moves", queryMoves(db, trap.optInt("id")));
                }
                writeAtomically(new File(dir, "traps.json"), traps.toString());

                writeAtomically(new File(dir, "trips.json"),
                        queryRows(db, "trips", "season_label = ? AND removed = 0", args, "trip_number").toString());
                try (Cursor c = db.query("trips", new String[]{"stamp"}, "season_label = ? AND stamp IS NOT NULL",
                        args, null, null, "id")) {
                    while (c.moveToNext()) {
                        writeTripFolder(db, season, c.getString(0), new File(dir, "trips/" + c.getString(0)), gpsDir);
                    }
                }
            }
            Log.d(TAG, "Backed up profile " + profileId + " (" + seasons.size() + " season(s)) to " + seasonsDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Backup of profile " + profileId + " failed", e);
        } finally {
            helper.close();
        }
    }

    private static void writeTripFolder(SQLiteDatabase db, String season, String stamp, File tripDir, File gpsDir)
            throws IOException {
        String[] args = {stamp, season};
        writeAtomically(new File(tripDir, "Actions.json"),
                queryRows(db, "actions", "trip_stamp = ? AND season_label = ?", args, "timestamp ASC, id ASC").toString());
        writeAtomically(new File(tripDir, "temp.json"),
                queryRows(db, "temp_log", "trip_stamp = ? AND season_label = ?", args, "id ASC").toString());
        // The trail is the JSON Lines log, or else the legacy JSON array file (as loadGpsTrail reads it).
        File log = new File(gpsDir, stamp + "_GPS.log");
        File legacy = new File(gpsDir, stamp + "_GPS.json");
        if (log.exists()) {
            writeAtomically(new File(tripDir, "GPS_v3.log"), FenraRaDbPlugin.readFile(log));
        } else if (legacy.exists()) {
            try {
                JSONArray points = new JSONArray(FenraRaDbPlugin.readFile(legacy));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < points.length(); i++) sb.append(points.get(i).toString()).append("\n");
                writeAtomically(new File(tripDir, "GPS_v3.log"), sb.toString());
            } catch (org.json.JSONException e) {
                Log.w(TAG, "Unreadable GPS file " + legacy, e);
            }
        }
    }

    /** Rows of a table as the plugin's read calls answer them. */
    private static JSONArray queryRows(SQLiteDatabase db, String table, String where, String[] args, String orderBy) {
        JSONArray arr = new JSONArray();
        try (Cursor c = db.query(table, null, where, args, null, null, orderBy)) {
            while (c.moveToNext()) {
                switch (table) {
                    case "trips":    arr.put(FenraRaDbPlugin.rowToTripJson(c)); break;
                    case "fuel_log": arr.put(FenraRaDbPlugin.rowToFuelJson(c)); break;
                    case "traps":    arr.put(FenraRaDbPlugin.rowToTrapJson(c)); break;
                    case "actions":  arr.put(FenraRaDbPlugin.rowToActionJson(c)); break;
                    default:         arr.put(FenraRaDbPlugin.rowToTempJson(c)); break;
                }
            }
        }
        return arr;
    }

    /** A trap's moves, oldest first, as getTagMoves answers them. */
    private static JSONArray queryMoves(SQLiteDatabase db, int trapId) {
        JSONArray arr = new JSONArray();
        try (Cursor c = db.query("tag_moves", null, "trap_id = ?", new String[]{String.valueOf(trapId)},
                null, null, "moved_at ASC, id ASC")) {
            while (c.moveToNext()) {
                JSObject mv = new JSObject();
                FenraRaDbPlugin.putOrNull(mv, "fromBunchId", FenraRaDbPlugin.getInt(c, "from_bunch_id"));
                FenraRaDbPlugin.putOrNull(mv, "toBunchId", FenraRaDbPlugin.getInt(c, "to_bunch_id"));
                FenraRaDbPlugin.putOrNull(mv, "movedAt", FenraRaDbPlugin.getString(c, "moved_at"));
                arr.put(mv);
            }
        }
        return arr;
    }

    private static void writeAtomically(File file, String content) {
        File dir = file.getParentFile();
        if (!dir.exists()) dir.mkdirs();
        File tmp = new File(dir, file.getName() + ".tmp");
        try {
            FenraRaDbPlugin.writeFile(tmp, content, false);
            if (!tmp.renameTo(file)) throw new IOException("Could not replace " + file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Total bytes of the files under a folder (a plain file gives its own length). */
    public static long folderSize(File file) {
        if (!file.isDirectory()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) total += folderSize(child);
        }
        return total;
    }

    /** Adds every file under dir as an entry named prefix + its path relative to dir. */
    public static void addToZip(File dir, String prefix, ZipOutputStream zos) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) return;
        byte[] buf = new byte[65536];
        for (File child : children) {
            if (child.isDirectory()) {
                addToZip(child, prefix + child.getName() + "/", zos);
                continue;
            }
            zos.putNextEntry(new ZipEntry(prefix + child.getName()));
            try (InputStream in = new FileInputStream(child)) {
                int len;
                while ((len = in.read(buf)) > 0) zos.write(buf, 0, len);
            }
            zos.closeEntry();
        }
    }

    /** One column of a document's row, or null when there is none. */
    public static String queryString(Context ctx, String column, Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } catch (Exception e) {
            Log.w(TAG, "Failed query: " + e);
            return null;
        }
    }

    /** One numeric column of a document's row, or the default when there is none. */
    public static long queryLong(Context ctx, Uri uri, String column, long defaultValue) {
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : defaultValue;
        } catch (Exception e) {
            Log.w(TAG, "Failed query: " + e);
            return defaultValue;
        }
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** The sign-in activity's result: its account, or the failure status it carries. */
    public static Task<GoogleSignInAccount> signedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data.getParcelableExtra("googleSignInAccount");
        if (account != null) return Tasks.forResult(account);
        Status status = data.getParcelableExtra("googleSignInStatus");
        return Tasks.forException(new ApiException(status != null ? status : Status.RESULT_INTERNAL_ERROR));
    }
}
