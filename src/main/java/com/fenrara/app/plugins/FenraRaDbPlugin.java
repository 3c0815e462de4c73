/*
 * Serves a Capacitor bridge. Each @PluginMethod reads named arguments from the PluginCall and
 * checks the required ones. It then runs SQLite work against a per-profile database from
 * getProfileDb, or against the app-wide settings database held in dbHelper, and resolves with JSON
 * built from the stored rows. Writes turn incoming JSON into ContentValues through the put*Values
 * helpers, and reads turn cursor rows back into the same JSON shapes through the rowTo*Json
 * helpers, so both sides must change together when a column or key is added. GPS breadcrumbs skip
 * SQLite and go into files under the profile's gps folder, one JSON object per line, with an older
 * single-array file read as a fallback. load() must run before any settings method because it
 * creates dbHelper, while profile databases open lazily on first use and stay cached.
 */
package com.fenrara.app.plugins;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BackupService;
import unnamed.AppDatabaseHelper;
import unnamed.DirectoryFilter;
import unnamed.ProfileDatabaseHelper;
import unnamed.LegacyDataBootstrap;
import unnamed.DataRefresher;

/**
 * FenraRaDbPlugin — native CRUD for trips, actions and temp entries.
 *
 * GPS breadcrumbs are kept in files (JSON Lines); the rest lives in SQLite.
 *
 *  ── WRITES ────────────────────────────────────────────────────────────────
 *  FenraRaDb.addTrip          { profileId, seasonLabel, tripJson }
 *  FenraRaDb.updateTrip       { profileId, fileStamp, changes }
 *  FenraRaDb.createBunches    { profileId, seasonLabel, bunches[] }
 *  FenraRaDb.updateBunch      { profileId, seasonLabel, bunchId, changes }
 *  FenraRaDb.updateBunchesBulk{ profileId, seasonLabel, bunchIds[], changes }
 *  FenraRaDb.updateBunchesBulkMerge { profileId, seasonLabel, patches[[id,changes]] }
 *  FenraRaDb.addAction        { profileId, seasonLabel, tripStamp, action }
 *  FenraRaDb.updateAction     { profileId, seasonLabel, tripStamp, timestamp, patch }
 *  FenraRaDb.deleteActionByTimestamp { profileId, seasonLabel, tripStamp, timestamp }
 *  FenraRaDb.editBunchCatch   { profileId, seasonLabel, bunchId, timestamp, changes }
 *  FenraRaDb.deleteBunchCatch { profileId, seasonLabel, bunchId, timestamp }
 *  FenraRaDb.addTempReading   { profileId, seasonLabel, tripStamp, reading }
 *  FenraRaDb.deleteTempReading{ profileId, seasonLabel, tripStamp, time }
 *  FenraRaDb.appendGpsTrail   { profileId, tripStamp, newPoints[] }
 *  FenraRaDb.moveTrap         { profileId, trapId, toBunchId, movedAt }
 *  FenraRaDb.deleteTrip       { profileId, fileStamp }
 *  FenraRaDb.deleteTrap       { profileId, trapId }
 *  FenraRaDb.createTrap       { profileId, seasonLabel, bunchId, value, active }
 *  FenraRaDb.updateTrap       { profileId, trapId, changes:{value,active} }
 *  FenraRaDb.addFuelEntry     { profileId, seasonLabel, entry }
 *  FenraRaDb.updateFuelEntry  { profileId, seasonLabel, id, changes }
 *  FenraRaDb.deleteFuelEntry  { profileId, id }
 *  FenraRaDb.syncBeaconRegistry { profileId, registry }
 *  FenraRaDb.setBunchBeacons  { profileId, bunchNumber, macs[] }
 *  FenraRaDb.setBeaconBunches { profileId, mac, bunchNumbers[] }
 *
 *  ── READS ─────────────────────────────────────────────────────────────────
 *  FenraRaDb.getBunches       { profileId, seasonLabel }  → { bunches }
 *  FenraRaDb.getTrips         { profileId, seasonLabel }  → { trips }
 *  FenraRaDb.getTraps         { profileId, seasonLabel }  → { traps }
 *  FenraRaDb.getTagMoves      { profileId, trapId }       → { moves }
 *  FenraRaDb.getActions       { profileId, seasonLabel, tripStamp } → { actions }
 *  FenraRaDb.getTempLog       { profileId, seasonLabel, tripStamp } → { readings }
 *  FenraRaDb.loadGpsTrail     { profileId, tripStamp }    → { points }
 *  FenraRaDb.getFuelLog       { profileId, seasonLabel }  → { entries }
 *  FenraRaDb.getBeacons       { profileId }               → { registry }
 *  FenraRaDb.getSeasons       { profileId }               → { seasons }
 *  FenraRaDb.getProfiles      {}                          → { profiles }
 *  FenraRaDb.getBunchPositionHistory { profileId, seasonLabel, bunchId, limit } → { events }
 *  FenraRaDb.getSetting       { key }                     → { value }
 *  FenraRaDb.setSetting       { key, value }
 *  FenraRaDb.getAllSettings    {}                          → { settings }
 *  FenraRaDb.getProfileSettings  { profileId }            → { settings }
 *  FenraRaDb.setProfileSetting   { profileId, key, value }
 *
 *  ── MAINTENANCE ───────────────────────────────────────────────────────────
 *  FenraRaDb.backupNow        {}
 *  FenraRaDb.backupProfile    { profileId }
 *  FenraRaDb.bootstrapMissingProfilesData { baseDir } → { bootstrapped, skipped }
 *  FenraRaDb.deleteFenraRa4Folder {}
 */
@CapacitorPlugin(name = "FenraRaDb")
public class FenraRaDbPlugin extends Plugin {

  /**
   * Holds the app-wide settings database, not per-profile data. deleteFenraRa4Folder closes it
   * and replaces it.
   */
  private AppDatabaseHelper dbHelper;
  /**
   * One helper per profile id, created lazily by getProfileDb and reused for every later call with
   * the same id. Access goes through that synchronized method, so concurrent first calls for one
   * profile share a single helper.
   */
  private final Map<String, ProfileDatabaseHelper> profileDbHelpers = new HashMap<>();

  /**
   * Capacitor calls load when the plugin is registered. The settings methods and
   * deleteFenraRa4Folder dereference dbHelper, so they depend on this having run.
   */
  @Override
  public void load() {
    dbHelper = new AppDatabaseHelper(getContext());
  }

  private synchronized SQLiteDatabase getProfileDb(String profileId, boolean write) {
    ProfileDatabaseHelper h = profileDbHelpers.get(profileId);
    if (h == null) {
      h = new ProfileDatabaseHelper(getContext(), profileId);
      profileDbHelpers.put(profileId, h);
    }
    // write selects getWritableDatabase. Read-only methods pass false and get getReadableDatabase,
    // which normally hands back the same connection unless the database can only be opened
    // read-only.
    return write ? h.getWritableDatabase() : h.getReadableDatabase();
  }

  // ══════════════════════════════════════════════════════════════════════════
  //  WRITES
  // ══════════════════════════════════════════════════════════════════════════

  @PluginMethod
  public void addTrip(PluginCall call) {
    // Inserts one trip row for the season and resolves with the stored row, read back by its
    // rowid. The caller therefore sees the trip number and season year actually assigned, not what
    // it sent.
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    JSONObject tripJson = call.getObject("tripJson");
    if (profileId == null || seasonLabel == null || tripJson == null) {
      call.reject("profileId, seasonLabel and tripJson are required");
      return;
    }
    // FileStamp identifies the trip; a null or blank stamp is rejected.
    String incomingStamp = optStr(tripJson, "FileStamp");
    if (incomingStamp == null || incomingStamp.trim().isEmpty()) {
      call.reject("tripJson.FileStamp is required and cannot be empty");
      return;
    }

    SQLiteDatabase db = getProfileDb(profileId, true);

    // Trip_ID — if the incoming tripJson carries one, honor it; otherwise
    // take the number after the season's highest trip_number and skip any
    // number still referenced by bunch catch history or actions.
    int tripNum;
    // An explicit Trip_ID is used as given; optInt turns a non-numeric value such as "abc" into 0.
    if (tripJson.has("Trip_ID") && !tripJson.isNull("Trip_ID")) {
      tripNum = tripJson.optInt("Trip_ID");
    } else {
      int next = 1;
      // MAX over an empty season yields a single NULL row, which leaves next at 1. Example: a
      // highest trip_number of 7 gives next 8, which findUnclaimedTripNumber may push further up.
      Cursor c = db.rawQuery(
        "SELECT MAX(trip_number) FROM trips WHERE season_label = ?",
        new String[]{seasonLabel}
      );
      try {
        if (c.moveToFirst() && !c.isNull(0)) next = c.getInt(0) + 1;
      } finally { c.close(); }
      tripNum = findUnclaimedTripNumber(db, seasonLabel, next);
    }

    // The season year prefers the leading four digits of the stamp, and only a stamp without
    // leading digits falls back to the label's first four-digit run. Example: stamp "2025A" with
    // label "2024-25" stores 2025.
    Integer fileYear = yearFromTripStamp(incomingStamp);
    Integer seasonYr = fileYear != null ? fileYear : seasonYearOf(seasonLabel);

    // trip_number is set first, and putTripValues then writes every other trip column, so absent
    // keys become NULL. A label without a four-digit run leaves seasonYr null, which stores NULL
    // in season_year.
    ContentValues cv = new ContentValues();
    cv.put("trip_number",  tripNum);
    putTripValues(cv, tripJson);
    cv.put("season_label", seasonLabel);
    cv.put("season_year",  seasonYr);
    cv.put("removed",      0);
    // insertOrThrow raises an SQLException on a constraint failure instead of returning -1, so the
    // read-back below always has a real rowid when it is reached.
    long inserted = db.insertOrThrow("trips", null, cv);

    JSObject result = new JSObject();
    Cursor c = db.query("trips", null, "id = ?", new String[]{String.valueOf(inserted)}, null, null, null);
    try {
      if (c.moveToFirst()) result.put("trip", rowToTripJson(c));
    } finally { c.close(); }
    call.resolve(result);
  }

  @PluginMethod
  public void updateTrip(PluginCall call) {
    // Applies a partial update keyed by the trip's stamp. Only keys present in changes reach the
    // row, and a key present with JSON null clears its column. The trip is read back afterwards; a
    // stamp matching no row still resolves, just without a trip key.
    String profileId = call.getString("profileId");
    String fileStamp = call.getString("fileStamp");
    JSONObject changes = call.getObject("changes");
    if (profileId == null || fileStamp == null) {
      call.reject("profileId and fileStamp are required"); return;
    }
    // A missing changes object behaves like an empty one: nothing is written and the current row
    // is returned.
    if (changes == null) changes = new JSObject();

    SQLiteDatabase db = getProfileDb(profileId, true);
    ContentValues cv = new ContentValues();
    putIfPresent(cv, changes, "Trip_ID",               "trip_number");
    putIfPresent(cv, changes, "Status",                "status");
    putIfPresent(cv, changes, "Open_Date",             "open_date");
    putIfPresent(cv, changes, "Open_Timestamp",        "open_timestamp");
    putIfPresent(cv, changes, "Close_Timestamp",       "close_timestamp");
    putIfPresent(cv, changes, "FileStamp",             "stamp");
    // Crew is stored as JSON text, e.g. the array ["A","B"] becomes that text. JSON null becomes
    // the literal text "null", which rowToTripJson parses back to null.
    if (changes.has("Crew"))    cv.put("crew",  changes.isNull("Crew") ? "null" : jsonText(changes.opt("Crew")));
    putIfPresent(cv, changes, "Notes",                 "notes");
    putIfPresent(cv, changes, "Weights",               "weights");
    putIfPresent(cv, changes, "Canners_QTY",           "canners_qty");
    putIfPresent(cv, changes, "Markets_QTY",           "markets_qty");
    putIfPresent(cv, changes, "Total_QTY",             "total_qty");
    putIfPresent(cv, changes, "Bunches_Hauled",        "bunches_hauled");
    putIfPresent(cv, changes, "Bunches_Set",           "bunches_set");
    putIfPresent(cv, changes, "Canners_Weight",        "canners_weight");
    putIfPresent(cv, changes, "Markets_Weight",        "markets_weight");
    putIfPresent(cv, changes, "Total_Weight",          "total_weight");
    putIfPresent(cv, changes, "Distance_Traveled",     "distance_traveled");
    putIfPresent(cv, changes, "Total_Soak_Minutes",    "total_soak_minutes");
    putIfPresent(cv, changes, "Soak_Sample_Count", "soak_sample_count");
    // Only the boolean true sets has_meta; false, a string or null all store 0.
    if (changes.has("hasMeta")) cv.put("has_meta", Boolean.TRUE.equals(changes.opt("hasMeta")) ? 1 : 0);
    // Skipping the update when nothing changed avoids calling SQLiteDatabase.update with empty
    // values, which it refuses with an IllegalArgumentException.
    if (cv.size() > 0) {
      db.update("trips", cv, "stamp = ?", new String[]{fileStamp});
    }

    // A changed FileStamp renames the row, so it is read back under its new stamp.
    if (cv.getAsString("stamp") != null) fileStamp = cv.getAsString("stamp");
    JSObject result = new JSObject();
    Cursor c = db.query("trips", null, "stamp = ?", new String[]{fileStamp}, null, null, null);
    try {
      if (c.moveToFirst()) result.put("trip", rowToTripJson(c));
    } finally { c.close(); }
    call.resolve(result);
  }

  @PluginMethod
  public void createBunches(PluginCall call) {
    // Inserts every bunch of the batch inside one transaction, so a failing insertOrThrow rolls
    // the whole batch back. Resolves with the season's full bunch list, not only the new rows.
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    JSONArray bunches  = call.getArray("bunches");
    if (profileId == null || seasonLabel == null || bunches == null) {
      call.reject("profileId, seasonLabel and bunches are required"); return;
    }

    SQLiteDatabase db = getProfileDb(profileId, true);
    // The season year is computed once from the label and shared by every row; a label without
    // four digits stores NULL.
    Integer seasonYr  = seasonYearOf(seasonLabel);

    db.beginTransaction();
    try {
      for (int i = 0; i < bunches.length(); i++) {
        JSONObject b = bunches.optJSONObject(i);
        // Entries that are not JSON objects are skipped rather than failing the batch.
        if (b == null) continue;
        ContentValues cv = new ContentValues();
        cv.put("season_label", seasonLabel);
        if (seasonYr != null) cv.put("season_year", seasonYr); else cv.putNull("season_year");
        putBunchValues(cv, b);
        db.insertOrThrow("bunches", null, cv);
      }
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }

    JSObject result = new JSObject();
    result.put("bunches", queryBunches(db, seasonLabel));
    call.resolve(result);
  }

  @PluginMethod
  public void updateBunch(PluginCall call) {
    // Updates one bunch found by its bunch_number within the season. The lookup rejects an unknown
    // bunch first. The update is also keyed by number and season, so if changes carries a new id
    // the row is renumbered. Resolves with the whole season list.
    String profileId  = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    int bunchId       = call.getInt("bunchId", Integer.MIN_VALUE);
    JSONObject changes = call.getObject("changes");
    if (profileId == null || seasonLabel == null || bunchId == Integer.MIN_VALUE) {
      call.reject("profileId, seasonLabel and bunchId are required"); return;
    }
    if (changes == null) changes = new JSObject();

    SQLiteDatabase db = getProfileDb(profileId, true);
    long rowId = -1;
    Cursor c = db.query("bunches", new String[]{"id"},
      "bunch_number = ? AND season_label = ?",
      new String[]{String.valueOf(bunchId), seasonLabel}, null, null, null);
    try { if (c.moveToFirst()) rowId = c.getLong(0); } finally { c.close(); }
    if (rowId < 0) { call.reject("Bunch not found"); return; }

    ContentValues cv = new ContentValues();
    putBunchChanges(cv, changes);
    if (cv.size() > 0) {
      db.update("bunches", cv, "bunch_number = ? AND season_label = ?",
        new String[]{String.valueOf(bunchId), seasonLabel});
    }

    JSObject result = new JSObject();
    result.put("bunches", queryBunches(db, seasonLabel));
    call.resolve(result);
  }

  @PluginMethod
  public void updateBunchesBulk(PluginCall call) {
    // Applies one shared set of changes to each listed bunch number in a single transaction. A
    // number that matches no bunch just updates zero rows. An empty list or empty changes writes
    // nothing but still returns the season's bunches.
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    JSONArray bunchIds = call.getArray("bunchIds");
    JSONObject changes = call.getObject("changes");
    if (profileId == null || seasonLabel == null || bunchIds == null) {
      call.reject("profileId, seasonLabel and bunchIds are required"); return;
    }
    if (changes == null) changes = new JSObject();

    SQLiteDatabase db = getProfileDb(profileId, true);
    ContentValues cv = new ContentValues();
    putBunchChanges(cv, changes);
    if (cv.size() > 0 && bunchIds.length() > 0) {
      db.beginTransaction();
      try {
        for (int i = 0; i < bunchIds.length(); i++) {
          db.update("bunches", cv, "bunch_number = ? AND season_label = ?",
            new String[]{String.valueOf(bunchIds.optInt(i)), seasonLabel});
        }
        db.setTransactionSuccessful();
      } finally { db.endTransaction(); }
    }

    JSObject result = new JSObject();
    result.put("bunches", queryBunches(db, seasonLabel));
    call.resolve(result);
  }

  @PluginMethod
  public void updateBunchesBulkMerge(PluginCall call) {
    // Unlike updateBunchesBulk, each bunch gets its own changes: patches is an array of [bunchId,
    // changesObject] pairs. Pairs shorter than two, or whose second element is not an object, are
    // skipped. All updates commit together.
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    JSONArray patches  = call.getArray("patches"); // [[bunchId, changes], ...]
    if (profileId == null || seasonLabel == null || patches == null) {
      call.reject("profileId, seasonLabel and patches are required"); return;
    }

    SQLiteDatabase db = getProfileDb(profileId, true);
    db.beginTransaction();
    try {
      for (int i = 0; i < patches.length(); i++) {
        JSONArray pair = patches.optJSONArray(i);
        if (pair == null || pair.length() < 2) continue;
        // optInt yields 0 for a non-numeric id, so such a pair targets bunch number 0.
        int bunchId = pair.optInt(0);
        JSONObject changes = pair.optJSONObject(1);
        if (changes == null) continue;
        ContentValues cv = new ContentValues();
        putBunchChanges(cv, changes);
        if (cv.size() > 0) {
          db.update("bunches", cv, "bunch_number = ? AND season_label = ?",
            new String[]{String.valueOf(bunchId), seasonLabel});
        }
      }
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }

    JSObject result = new JSObject();
    result.put("bunches", queryBunches(db, seasonLabel));
    call.resolve(result);
  }

  @PluginMethod
  public void addAction(PluginCall call) {
    // Stores one action for a trip. The trip stamp, season label and season year are set here and
    // the rest is mapped by putActionValues. Resolves empty, so callers that need the stored form
    // read it back through getActions.
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    String tripStamp   = call.getString("tripStamp");
    JSONObject action  = call.getObject("action");
    if (profileId == null || seasonLabel == null || tripStamp == null || action == null) {
      call.reject("profileId, seasonLabel, tripStamp and action are required"); return;
    }

    SQLiteDatabase db = getProfileDb(profileId, true);
    Integer seasonYr = seasonYearOf(seasonLabel);

    ContentValues cv = new ContentValues();
    cv.put("trip_stamp",   tripStamp);
    cv.put("season_label", seasonLabel);
    if (seasonYr != null) cv.put("season_year", seasonYr); else cv.putNull("season_year");
    putActionValues(cv, action);
    db.insertOrThrow("actions", null, cv);

    call.resolve(new JSObject());
  }

  @PluginMethod
  public void updateAction(PluginCall call) {
    // Finds an action by trip stamp, season and exact timestamp text, overlays the patch onto its
    // current JSON form, marks it edited and rewrites the row from the merged object. Only the
    // first matching row is touched, and the merged object is returned.
    String profileId  = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    String tripStamp  = call.getString("tripStamp");
    String timestamp  = call.getString("timestamp");
    JSONObject patch  = call.getObject("patch");
    if (profileId == null || seasonLabel == null || tripStamp == null || timestamp == null) {
      call.reject("profileId, seasonLabel, tripStamp and timestamp are required"); return;
    }
    if (patch == null) patch = new JSObject();

    SQLiteDatabase db = getProfileDb(profileId, true);
    long actionId = -1;
    JSONObject existing = null;
    Cursor c = db.query("actions", null,
      "trip_stamp = ? AND season_label = ? AND timestamp = ?",
      new String[]{tripStamp, seasonLabel, timestamp}, null, null, null);
    try {
      if (c.moveToFirst()) {
        // The row id is kept so the write below targets this exact row even when several actions
        // share the timestamp.
        actionId = getInt(c, "id") != null ? getInt(c, "id") : -1;
        existing = rowToActionJson(c);
      }
    } finally { c.close(); }

    if (existing == null) { call.reject("Action not found"); return; }

    // Merge patch onto existing
    JSObject merged = new JSObject();
    // Existing keys are copied first and patch keys second, so the patch wins key by key and keys
    // missing from it keep their stored values. The merge is shallow: a nested object in the patch
    // replaces the stored one whole.
    java.util.Iterator<String> keys = existing.keys();
    while (keys.hasNext()) { String k = keys.next(); merged.put(k, existing.opt(k)); }
    java.util.Iterator<String> pkeys = patch.keys();
    while (pkeys.hasNext()) { String k = pkeys.next(); merged.put(k, patch.opt(k)); }
    // edited and edited_at are set after the merge, so a patch cannot clear them.
    merged.put("edited",    true);
    merged.put("edited_at", isoNow());

    ContentValues cv = new ContentValues();
    // putActionValues writes every mapped key present in merged; nested values such as Location go
    // back as their JSON text.
    putActionValues(cv, merged);
    db.update("actions", cv, "id = ?", new String[]{String.valueOf(actionId)});

    JSObject result = new JSObject();
    result.put("action", merged);
    call.resolve(result);
  }

  @PluginMethod
  public void deleteActionByTimestamp(PluginCall call) {
    // Deletes the first action that matches trip stamp, season and timestamp, and resolves with
    // its JSON under action. A missing action is not an error: the call resolves with an empty
    // object, so callers test for the key.
    String profileId  = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    String tripStamp  = call.getString("tripStamp");
    String timestamp  = call.getString("timestamp");
    if (profileId == null || seasonLabel == null || tripStamp == null || timestamp == null) {
      call.reject("profileId, seasonLabel, tripStamp and timestamp are required"); return;
    }

    SQLiteDatabase db = getProfileDb(profileId, true);
    JSObject removed = null;
    long actionId = -1;
    Cursor c = db.query("actions", null,
      "trip_stamp = ? AND season_label = ? AND timestamp = ?",
      new String[]{tripStamp, seasonLabel, timestamp}, null, null, null);
    try {
      if (c.moveToFirst()) {
        actionId = getInt(c, "id") != null ? getInt(c, "id") : -1;
        removed  = rowToActionJson(c);
      }
    } finally { c.close(); }

    JSObject result = new JSObject();
    if (removed != null) {
      db.delete("actions", "id = ?", new String[]{String.valueOf(actionId)});
      result.put("action", removed);
    }
    call.resolve(result);
  }

  @PluginMethod
  public void editBunchCatch(PluginCall call) {
    // Rewrites one entry of a bunch's catch_history JSON array, found by a timestamp within 100
    // ms, and saves the whole array back to the row by its id. The resolved entry is the updated
    // object.
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    int bunchId        = call.getInt("bunchId", Integer.MIN_VALUE);
    String timestamp   = call.getString("timestamp");
    JSONObject changes = call.getObject("changes");
    if (profileId == null || seasonLabel == null || bunchId == Integer.MIN_VALUE || timestamp == null) {
      call.reject("profileId, seasonLabel, bunchId and timestamp are required"); return;
    }

    SQLiteDatabase db = getProfileDb(profileId, true);
    long rowId = -1;
    String catchHistoryRaw = null;
    Cursor c = db.query("bunches", new String[]{"id", "catch_history"},
      "bunch_number = ? AND season_label = ?",
      new String[]{String.valueOf(bunchId), seasonLabel}, null, null, null);
    try {
      if (c.moveToFirst()) {
        rowId = c.getLong(0);
        catchHistoryRaw = c.isNull(1) ? null : c.getString(1);
      } else {
        // Rejecting inside the try still closes the cursor through finally before the method
        // returns.
        call.reject("Bunch not found"); return;
      }
    } finally { c.close(); }

    JSONArray arr = parseCatchHistory(catchHistoryRaw);
    // An unparseable timestamp gives 0, which findCatchHistoryEntry matches against nothing, so
    // the call ends with Catch entry not found.
    long target = parseIsoMillis(timestamp);
    int idx = findCatchHistoryEntry(arr, target);
    if (idx == -1) { call.reject("Catch entry not found"); return; }

    // New counts come from the nested `{ catch: { canners, markets } }`; missing ones count as 0.
    JSONObject catchPatch = changes != null ? optObj(changes, "catch") : null;
    // Both counts are replaced together: changes that omit catch, or omit one of its counts, set
    // that count to 0. Example: catch {canners: 3, markets: 2} stores total 5.0, while catch
    // {canners: 3} stores markets 0 and total 3.0.
    Double canners = optDbl(catchPatch, "canners");
    Double markets = optDbl(catchPatch, "markets");
    if (canners == null) canners = 0d;
    if (markets == null) markets = 0d;
    JSONObject entry = arr.optJSONObject(idx);
    try {
      JSONObject nc = new JSONObject(); nc.put("canners", canners); nc.put("markets", markets);
      entry.put("catch", nc);
      entry.put("total", canners + markets);
      // Editing an entry also clears its cancelled flag and stamps the edit time.
      entry.put("cancelled", false);
      entry.put("edited", true);
      entry.put("edited_at", isoNow());
      arr.put(idx, entry);
    } catch (org.json.JSONException e) {
      call.reject("Failed to update catch entry: " + e.getMessage()); return;
    }

    ContentValues cv = new ContentValues();
    cv.put("catch_history", arr.toString());
    db.update("bunches", cv, "id = ?", new String[]{String.valueOf(rowId)});

    JSObject result = new JSObject();
    result.put("entry", entry);
    call.resolve(result);
  }

  @PluginMethod
  public void deleteBunchCatch(PluginCall call) {
    // Removes one catch_history entry, chosen by the same 100 ms timestamp match as
    // editBunchCatch. Every other entry is copied in order into a new array, and that array is
    // saved to the bunch row.
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    int bunchId        = call.getInt("bunchId", Integer.MIN_VALUE);
    String timestamp   = call.getString("timestamp");
    if (profileId == null || seasonLabel == null || bunchId == Integer.MIN_VALUE || timestamp == null) {
      call.reject("profileId, seasonLabel, bunchId and timestamp are required"); return;
    }

    SQLiteDatabase db = getProfileDb(profileId, true);
    long rowId = -1;
    String catchHistoryRaw = null;
    Cursor c = db.query("bunches", new String[]{"id", "catch_history"},
      "bunch_number = ? AND season_label = ?",
      new String[]{String.valueOf(bunchId), seasonLabel}, null, null, null);
    try {
      if (c.moveToFirst()) {
        rowId = c.getLong(0);
        catchHistoryRaw = c.isNull(1) ? null : c.getString(1);
      } else {
        call.reject("Bunch not found"); return;
      }
    } finally { c.close(); }

    JSONArray arr = parseCatchHistory(catchHistoryRaw);
    long target = parseIsoMillis(timestamp);
    int idx = findCatchHistoryEntry(arr, target);
    if (idx == -1) { call.reject("Catch entry not found"); return; }

    JSONArray newArr = new JSONArray();
    for (int i = 0; i < arr.length(); i++) {
      if (i != idx) newArr.put(arr.opt(i));
    }

    ContentValues cv = new ContentValues();
    cv.put("catch_history", newArr.toString());
    db.update("bunches", cv, "id = ?", new String[]{String.valueOf(rowId)});
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void addTempReading(PluginCall call) {
    // Inserts one temperature reading tied to a trip stamp. Field mapping is in putTempValues,
    // including the JSON key long going to column lon.
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    String tripStamp   = call.getString("tripStamp");
    JSONObject reading = call.getObject("reading");
    if (profileId == null || seasonLabel == null || tripStamp == null || reading == null) {
      call.reject("profileId, seasonLabel, tripStamp and reading are required"); return;
    }

    SQLiteDatabase db = getProfileDb(profileId, true);
    Integer seasonYr = seasonYearOf(seasonLabel);

    ContentValues cv = new ContentValues();
    cv.put("trip_stamp",   tripStamp);
    cv.put("season_label", seasonLabel);
    if (seasonYr != null) cv.put("season_year", seasonYr); else cv.putNull("season_year");
    putTempValues(cv, reading);
    db.insertOrThrow("temp_log", null, cv);

    call.resolve(new JSObject());
  }

  @PluginMethod
  public void deleteTempReading(PluginCall call) {
    // Deletes every temp_log row of the trip whose time equals the given value compared as text. A
    // numeric time such as 1718000000 is bound as the string "1718000000".
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    String tripStamp   = call.getString("tripStamp");
    if (profileId == null || seasonLabel == null || tripStamp == null) {
      call.reject("profileId, seasonLabel and tripStamp are required"); return;
    }

    // Delete the matching reading — identified by `time` within the stamp.
    Object time = call.getData().has("time") ? call.getData().opt("time") : null;
    SQLiteDatabase db = getProfileDb(profileId, true);
    db.delete("temp_log",
      "trip_stamp = ? AND season_label = ? AND time = ?",
      new String[]{tripStamp, seasonLabel, time == null ? null : time.toString()});

    call.resolve(new JSObject());
  }

  /**
   * appendGpsTrail — append new GPS breadcrumbs to the on-disk JSON Lines
   * log file for this trip.
   */
  @PluginMethod
  public void appendGpsTrail(PluginCall call) {
    // Each point becomes one JSON object per line and is appended, so points written earlier are
    // not rewritten.
    String profileId  = call.getString("profileId");
    String tripStamp  = call.getString("tripStamp");
    JSONArray newPoints = call.getArray("newPoints");
    if (profileId == null || tripStamp == null || newPoints == null) {
      call.reject("profileId, tripStamp and newPoints are required"); return;
    }
    // gpsLogFile also creates the gps folder, so the writes below have a directory to land in.
    File file = gpsLogFile(profileId, tripStamp);
    try {
      // If no JSONL file yet but a legacy JSON array exists, seed from it.
      if (!file.exists()) {
        File legacy = legacyGpsJsonFile(profileId, tripStamp);
        if (legacy.exists()) {
          String content = readFile(legacy);
          try {
            JSONArray arr = new JSONArray(content);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
              sb.append(arr.get(i).toString()).append("\n");
            }
            writeFile(file, sb.toString(), false);
          } catch (JSONException ignore) {}
        }
      }

      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < newPoints.length(); i++) {
        // getJSONObject throws for an entry that is not an object, which rejects the call before
        // any point of this batch is written.
        sb.append(newPoints.getJSONObject(i).toString()).append("\n");
      }
      writeFile(file, sb.toString(), true);
    } catch (Exception e) {
      call.reject("appendGpsTrail failed: " + e.getMessage());
      return;
    }
    call.resolve(new JSObject());
  }

  /**
   * moveTrap — update the trap's current_bunch_id and log a tag_moves row.
   */
  @PluginMethod
  public void moveTrap(PluginCall call) {
    // The previous bunch is read before the transaction so it can be logged as from_bunch_id. The
    // trap update and the log insert commit together, so a failed insert leaves current_bunch_id
    // unchanged.
    String profileId = call.getString("profileId");
    int trapId       = call.getInt("trapId", Integer.MIN_VALUE);
    int toBunchId    = call.getInt("toBunchId", Integer.MIN_VALUE);
    String movedAt   = call.getString("movedAt");
    if (profileId == null || trapId == Integer.MIN_VALUE || toBunchId == Integer.MIN_VALUE) {
      call.reject("profileId, trapId and toBunchId are required"); return;
    }

    SQLiteDatabase db = getProfileDb(profileId, true);
    Integer fromBunchId = null;
    Cursor c = db.query("traps", new String[]{"current_bunch_id"}, "id = ?",
      new String[]{String.valueOf(trapId)}, null, null, null);
    try {
      // A trap whose current_bunch_id is NULL logs a NULL from_bunch_id.
      if (c.moveToFirst()) fromBunchId = getInt(c, "current_bunch_id");
      else { call.reject("Trap not found"); return; }
    } finally { c.close(); }

    db.beginTransaction();
    try {
      ContentValues upd = new ContentValues();
      upd.put("current_bunch_id", toBunchId);
      db.update("traps", upd, "id = ?", new String[]{String.valueOf(trapId)});

      ContentValues log = new ContentValues();
      log.put("trap_id",       trapId);
      if (fromBunchId != null) log.put("from_bunch_id", fromBunchId); else log.putNull("from_bunch_id");
      log.put("to_bunch_id",   toBunchId);
      // Without movedAt, the move is timestamped with the current UTC time in the isoNow format.
      log.put("moved_at",      movedAt != null ? movedAt : isoNow());
      db.insertOrThrow("tag_moves", null, log);

      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }

    JSObject result = new JSObject();
    Cursor c2 = db.query("traps", null, "id = ?",
      new String[]{String.valueOf(trapId)}, null, null, null);
    try {
      if (c2.moveToFirst()) result.put("trap", rowToTrapJson(c2));
    } finally { c2.close(); }
    call.resolve(result);
  }

  @PluginMethod
  public void deleteTrip(PluginCall call) {
    String profileId = call.getString("profileId");
    String fileStamp = call.getString("fileStamp");
    if (profileId == null || fileStamp == null) {
      call.reject("profileId and fileStamp are required"); return;
    }
    // Soft-delete: mark removed = 1 so getTrips no longer lists the trip; the row stays.
    SQLiteDatabase db = getProfileDb(profileId, true);
    ContentValues cv = new ContentValues();
    cv.put("removed", 1);
    // Every row with this stamp is marked; a stamp with no row updates nothing but the call still
    // resolves.
    db.update("trips", cv, "stamp = ?", new String[]{fileStamp});
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void deleteTrap(PluginCall call) {
    // Hard-deletes a trap together with its move log. The tag_moves rows go first and both deletes
    // share one transaction, so either both happen or neither does.
    String profileId = call.getString("profileId");
    int trapId       = call.getInt("trapId", Integer.MIN_VALUE);
    if (profileId == null || trapId == Integer.MIN_VALUE) {
      call.reject("profileId and trapId are required"); return;
    }
    SQLiteDatabase db = getProfileDb(profileId, true);
    db.beginTransaction();
    try {
      db.delete("tag_moves", "trap_id = ?", new String[]{String.valueOf(trapId)});
      db.delete("traps",     "id = ?",      new String[]{String.valueOf(trapId)});
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void createTrap(PluginCall call) {
    // Inserts a trap assigned to a bunch and resolves with the stored row. active defaults to true
    // when absent, and only an explicit false stores 0. An absent value is stored as NULL.
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    int bunchId        = call.getInt("bunchId", Integer.MIN_VALUE);
    String value       = call.getString("value");
    Boolean active     = call.getBoolean("active", true);
    if (profileId == null || seasonLabel == null || bunchId == Integer.MIN_VALUE) {
      call.reject("profileId, seasonLabel and bunchId are required"); return;
    }
    SQLiteDatabase db = getProfileDb(profileId, true);
    Integer seasonYr = seasonYearOf(seasonLabel);
    ContentValues cv = new ContentValues();
    cv.put("season_label",      seasonLabel);
    if (seasonYr != null) cv.put("season_year", seasonYr); else cv.putNull("season_year");
    cv.put("tag_value",         value);
    cv.put("active",            Boolean.FALSE.equals(active) ? 0 : 1);
    cv.put("current_bunch_id",  bunchId);
    long inserted = db.insertOrThrow("traps", null, cv);
    JSObject result = new JSObject();
    Cursor c = db.query("traps", null, "id = ?", new String[]{String.valueOf(inserted)}, null, null, null);
    try {
      if (c.moveToFirst()) result.put("trap", rowToTrapJson(c));
    } finally { c.close(); }
    call.resolve(result);
  }

  @PluginMethod
  public void updateTrap(PluginCall call) {
    // Partial update of the tag value and the active flag. value present as JSON null clears
    // tag_value. active stores 1 only for the boolean true, so false, null or a string all store
    // 0. Absent keys leave their columns alone, and the trap is returned even when nothing
    // changed.
    String profileId = call.getString("profileId");
    int trapId       = call.getInt("trapId", Integer.MIN_VALUE);
    JSONObject changes = call.getObject("changes");
    if (profileId == null || trapId == Integer.MIN_VALUE) {
      call.reject("profileId and trapId are required"); return;
    }
    if (changes == null) changes = new JSObject();
    SQLiteDatabase db = getProfileDb(profileId, true);
    ContentValues cv = new ContentValues();
    if (changes.has("value"))  cv.put("tag_value", changes.isNull("value")  ? null : changes.optString("value"));
    if (changes.has("active")) cv.put("active",    Boolean.TRUE.equals(changes.opt("active")) ? 1 : 0);
    if (cv.size() > 0) {
      db.update("traps", cv, "id = ?", new String[]{String.valueOf(trapId)});
    }
    JSObject result = new JSObject();
    Cursor c = db.query("traps", null, "id = ?", new String[]{String.valueOf(trapId)}, null, null, null);
    try {
      if (c.moveToFirst()) result.put("trap", rowToTrapJson(c));
    } finally { c.close(); }
    call.resolve(result);
  }

  @PluginMethod
  public void addFuelEntry(PluginCall call) {
    // Inserts a fuel entry for the season and resolves with the stored row from rowToFuelJson,
    // which leaves out null columns.
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    JSONObject entry   = call.getObject("entry");
    if (profileId == null || seasonLabel == null || entry == null) {
      call.reject("profileId, seasonLabel and entry are required"); return;
    }
    SQLiteDatabase db = getProfileDb(profileId, true);
    Integer seasonYr = seasonYearOf(seasonLabel);
    ContentValues cv = new ContentValues();
    cv.put("season_label", seasonLabel);
    if (seasonYr != null) cv.put("season_year", seasonYr); else cv.putNull("season_year");
    putFuelValues(cv, entry);
    long newId = db.insertOrThrow("fuel_log", null, cv);
    JSObject result = new JSObject();
    Cursor c = db.query("fuel_log", null, "id = ?", new String[]{String.valueOf(newId)}, null, null, null);
    try { if (c.moveToFirst()) result.put("entry", rowToFuelJson(c)); } finally { c.close(); }
    call.resolve(result);
  }

  @PluginMethod
  public void updateFuelEntry(PluginCall call) {
    // Partial update keyed only by row id. Keys absent from changes are left alone, and keys
    // present as JSON null clear their column. If the id matches nothing, the call still resolves,
    // just without an entry key.
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    int id             = call.getInt("id", Integer.MIN_VALUE);
    JSONObject changes = call.getObject("changes");
    if (profileId == null || seasonLabel == null || id == Integer.MIN_VALUE) {
      call.reject("profileId, seasonLabel and id are required"); return;
    }
    if (changes == null) changes = new JSObject();
    SQLiteDatabase db = getProfileDb(profileId, true);
    ContentValues cv = new ContentValues();
    putFuelValues(cv, changes);
    if (cv.size() > 0) db.update("fuel_log", cv, "id = ?", new String[]{String.valueOf(id)});
    JSObject result = new JSObject();
    Cursor c = db.query("fuel_log", null, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
    try { if (c.moveToFirst()) result.put("entry", rowToFuelJson(c)); } finally { c.close(); }
    call.resolve(result);
  }

  @PluginMethod
  public void deleteFuelEntry(PluginCall call) {
    // Deletes by row id alone; an unknown id deletes nothing and the call still resolves.
    String profileId = call.getString("profileId");
    int id           = call.getInt("id", Integer.MIN_VALUE);
    if (profileId == null || id == Integer.MIN_VALUE) {
      call.reject("profileId and id are required"); return;
    }
    SQLiteDatabase db = getProfileDb(profileId, true);
    db.delete("fuel_log", "id = ?", new String[]{String.valueOf(id)});
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void syncBeaconRegistry(PluginCall call) {
    // Makes the beacons table mirror registry, an object keyed by MAC. Rows for MACs absent from
    // it are deleted, then each MAC present is upserted. A null or empty registry empties the
    // table, and all of it runs in one transaction.
    String profileId     = call.getString("profileId");
    JSONObject registry  = call.getObject("registry");
    if (profileId == null) { call.reject("profileId is required"); return; }
    if (registry == null) registry = new JSObject();

    SQLiteDatabase db = getProfileDb(profileId, true);
    db.beginTransaction();
    try {
      // Remove MACs not present in the registry
      List<String> macs = new ArrayList<>();
      Iterator<String> mi = registry.keys();
      while (mi.hasNext()) macs.add(mi.next());
      if (!macs.isEmpty()) {
        // NOT IN needs one placeholder per MAC, e.g. three MACs give mac NOT IN (?,?,?).
        db.delete("beacons", "mac NOT IN (" + placeholders(macs.size()) + ")",
          macs.toArray(new String[0]));
      } else {
        db.delete("beacons", null, null);
      }
      // Upsert current registry
      for (String mac : macs) {
        JSONObject b = optObj(registry, mac);
        // A MAC whose value is not an object is skipped here, but the delete above kept it, so its
        // existing row stays as it was.
        if (b == null) continue;
        ContentValues cv = new ContentValues();
        putBeaconValues(cv, mac, b);
        // CONFLICT_REPLACE replaces a conflicting row instead of failing. putBeaconValues sets
        // every column, so fields missing from the registry entry become NULL.
        db.insertWithOnConflict("beacons", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
      }
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void setBunchBeacons(PluginCall call) {
    // Replaces the MAC links of one bunch: all its existing links are deleted, then each given MAC
    // is linked. An absent macs list just clears the bunch's links. CONFLICT_IGNORE drops an
    // insert that hits a constraint instead of aborting the transaction.
    String profileId  = call.getString("profileId");
    int bunchNumber   = call.getInt("bunchNumber", Integer.MIN_VALUE);
    JSONArray macs    = call.getArray("macs");
    if (profileId == null || bunchNumber == Integer.MIN_VALUE) {
      call.reject("profileId and bunchNumber are required"); return;
    }
    if (macs == null) macs = new JSArray();

    SQLiteDatabase db = getProfileDb(profileId, true);
    db.beginTransaction();
    try {
      db.delete("beacon_bunch_links", "bunch_number = ?",
        new String[]{String.valueOf(bunchNumber)});
      for (int i = 0; i < macs.length(); i++) {
        String mac = macs.optString(i, null);
        if (mac == null) continue;
        ContentValues cv = new ContentValues();
        cv.put("mac",          mac);
        cv.put("bunch_number", bunchNumber);
        db.insertWithOnConflict("beacon_bunch_links", null, cv,
          SQLiteDatabase.CONFLICT_IGNORE);
      }
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void setBeaconBunches(PluginCall call) {
    // Mirror of setBunchBeacons. Inside one transaction it replaces every bunch link of one MAC
    // with the given bunch numbers; an absent list unlinks the MAC from all bunches.
    String profileId    = call.getString("profileId");
    String mac          = call.getString("mac");
    JSONArray bunchNums = call.getArray("bunchNumbers");
    if (profileId == null || mac == null) {
      call.reject("profileId and mac are required"); return;
    }
    if (bunchNums == null) bunchNums = new JSArray();

    SQLiteDatabase db = getProfileDb(profileId, true);
    db.beginTransaction();
    try {
      db.delete("beacon_bunch_links", "mac = ?", new String[]{mac});
      for (int i = 0; i < bunchNums.length(); i++) {
        ContentValues cv = new ContentValues();
        cv.put("mac",          mac);
        cv.put("bunch_number", bunchNums.optInt(i));
        db.insertWithOnConflict("beacon_bunch_links", null, cv,
          SQLiteDatabase.CONFLICT_IGNORE);
      }
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
    call.resolve(new JSObject());
  }

  // ══════════════════════════════════════════════════════════════════════════
  //  READS
  // ══════════════════════════════════════════════════════════════════════════

  @PluginMethod
  public void getBunches(PluginCall call) {
    // Returns the season's bunches ordered by number, each with its linked beacons, through the
    // same queryBunches used after every bunch write.
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    if (profileId == null || seasonLabel == null) {
      call.reject("profileId and seasonLabel are required"); return;
    }
    SQLiteDatabase db = getProfileDb(profileId, false);
    JSObject result = new JSObject();
    result.put("bunches", queryBunches(db, seasonLabel));
    call.resolve(result);
  }

  @PluginMethod
  public void getTrips(PluginCall call) {
    // Lists the season's trips ordered by trip_number, leaving out soft-deleted rows (removed =
    // 1).
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    if (profileId == null || seasonLabel == null) {
      call.reject("profileId and seasonLabel are required"); return;
    }
    SQLiteDatabase db = getProfileDb(profileId, false);
    JSONArray arr = new JSONArray();
    Cursor c = db.query("trips", null, "season_label = ? AND removed = 0",
      new String[]{seasonLabel}, null, null, "trip_number");
    try {
      while (c.moveToNext()) arr.put(rowToTripJson(c));
    } finally { c.close(); }
    JSObject result = new JSObject();
    result.put("trips", arr);
    call.resolve(result);
  }

  @PluginMethod
  public void getTraps(PluginCall call) {
    // Lists the season's traps grouped by current bunch, and by id within a bunch.
    String profileId   = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    if (profileId == null || seasonLabel == null) {
      call.reject("profileId and seasonLabel are required"); return;
    }
    SQLiteDatabase db = getProfileDb(profileId, false);
    JSONArray arr = new JSONArray();
    Cursor c = db.query("traps", null, "season_label = ?",
      new String[]{seasonLabel}, null, null, "current_bunch_id, id");
    try {
      while (c.moveToNext()) arr.put(rowToTrapJson(c));
    } finally { c.close(); }
    JSObject result = new JSObject();
    result.put("traps", arr);
    call.resolve(result);
  }

  @PluginMethod
  public void getTagMoves(PluginCall call) {
    // Returns one trap's move log oldest first. moved_at is compared as text, and id breaks ties
    // between moves with the same moved_at. A NULL column comes back as a JSON null rather than a
    // missing key.
    String profileId = call.getString("profileId");
    int trapId       = call.getInt("trapId", Integer.MIN_VALUE);
    if (profileId == null || trapId == Integer.MIN_VALUE) {
      call.reject("profileId and trapId are required"); return;
    }
    SQLiteDatabase db = getProfileDb(profileId, false);
    JSONArray arr = new JSONArray();
    Cursor c = db.query("tag_moves", null, "trap_id = ?",
      new String[]{String.valueOf(trapId)}, null, null, "moved_at ASC, id ASC");
    try {
      while (c.moveToNext()) {
        JSObject mv = new JSObject();
        putOrNull(mv, "fromBunchId", getInt(c, "from_bunch_id"));
        putOrNull(mv, "toBunchId",   getInt(c, "to_bunch_id"));
        putOrNull(mv, "movedAt",     getString(c, "moved_at"));
        arr.put(mv);
      }
    } finally { c.close(); }
    JSObject result = new JSObject();
    result.put("moves", arr);
    call.resolve(result);
  }

  @PluginMethod
  public void getActions(PluginCall call) {
    // Lists a trip's actions ordered by timestamp text, with id as tiebreaker so actions sharing a
    // timestamp stay in insertion order.
    String profileId  = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    String tripStamp  = call.getString("tripStamp");
    if (profileId == null || seasonLabel == null || tripStamp == null) {
      call.reject("profileId, seasonLabel and tripStamp are required"); return;
    }
    SQLiteDatabase db = getProfileDb(profileId, false);
    JSONArray arr = new JSONArray();
    Cursor c = db.query("actions", null,
      "trip_stamp = ? AND season_label = ?",
      new String[]{tripStamp, seasonLabel}, null, null, "timestamp ASC, id ASC");
    try {
      while (c.moveToNext()) arr.put(rowToActionJson(c));
    } finally { c.close(); }
    JSObject result = new JSObject();
    result.put("actions", arr);
    call.resolve(result);
  }

  @PluginMethod
  public void getTempLog(PluginCall call) {
    // Returns a trip's readings in insertion order (row id), not ordered by their time value.
    String profileId  = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    String tripStamp  = call.getString("tripStamp");
    if (profileId == null || seasonLabel == null || tripStamp == null) {
      call.reject("profileId, seasonLabel and tripStamp are required"); return;
    }
    SQLiteDatabase db = getProfileDb(profileId, false);
    JSONArray arr = new JSONArray();
    Cursor c = db.query("temp_log", null,
      "trip_stamp = ? AND season_label = ?",
      new String[]{tripStamp, seasonLabel}, null, null, "id ASC");
    try {
      while (c.moveToNext()) arr.put(rowToTempJson(c));
    } finally { c.close(); }
    JSObject result = new JSObject();
    result.put("readings", arr);
    call.resolve(result);
  }

  /**
   * loadGpsTrail — read GPS breadcrumbs for a trip.
   * Prefers the JSON Lines file; falls back to the legacy JSON array file if not found.
   */
  @PluginMethod
  public void loadGpsTrail(PluginCall call) {
    // Blank lines and lines that are not valid JSON objects are skipped one at a time, so a line
    // cut off by a partial write drops only that point. A legacy file that is not a valid array, a
    // read error, or a profileId or tripStamp rejected by fileInGpsDir rejects the call.
    String profileId = call.getString("profileId");
    String tripStamp = call.getString("tripStamp");
    if (profileId == null || tripStamp == null) {
      call.reject("profileId and tripStamp are required"); return;
    }
    JSONArray arr = new JSONArray();
    try {
      File file = gpsLogFile(profileId, tripStamp);
      if (file.exists()) {
        String content = readFile(file);
        for (String line : content.split("\n")) {
          line = line.trim();
          if (line.isEmpty()) continue;
          try { arr.put(new JSONObject(line)); } catch (JSONException ignore) {}
        }
      } else {
        // Legacy fallback: a plain JSON array file
        File legacy = legacyGpsJsonFile(profileId, tripStamp);
        if (legacy.exists()) {
          JSONArray raw = new JSONArray(readFile(legacy));
          for (int i = 0; i < raw.length(); i++) arr.put(raw.get(i));
        }
      }
    } catch (Exception e) {
      call.reject("loadGpsTrail failed: " + e.getMessage());
      return;
    }
    JSObject result = new JSObject();
    result.put("points", arr);
    call.resolve(result);
  }

  @PluginMethod
  public void getFuelLog(PluginCall call) {
    // Lists the season's fuel entries in insertion order.
    String profileId  = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    if (profileId == null || seasonLabel == null) {
      call.reject("profileId and seasonLabel are required"); return;
    }
    SQLiteDatabase db = getProfileDb(profileId, false);
    JSONArray arr = new JSONArray();
    Cursor c = db.query("fuel_log", null, "season_label = ?",
      new String[]{seasonLabel}, null, null, "id ASC");
    try {
      while (c.moveToNext()) arr.put(rowToFuelJson(c));
    } finally { c.close(); }
    JSObject result = new JSObject();
    result.put("entries", arr);
    call.resolve(result);
  }

  @PluginMethod
  public void getBeacons(PluginCall call) {
    // Returns the profile's beacon table as one object keyed by MAC, in the same shape
    // syncBeaconRegistry accepts.
    String profileId = call.getString("profileId");
    if (profileId == null) { call.reject("profileId is required"); return; }
    SQLiteDatabase db = getProfileDb(profileId, false);
    JSObject result = new JSObject();
    result.put("registry", buildBeaconRegistry(db));
    call.resolve(result);
  }

  @PluginMethod
  public void getSeasons(PluginCall call) {
    // Season labels come from both trips and bunches, including soft-deleted trips. UNION removes
    // duplicates, so each label appears once.
    String profileId = call.getString("profileId");
    if (profileId == null) { call.reject("profileId is required"); return; }
    SQLiteDatabase db = getProfileDb(profileId, false);
    JSONArray arr = new JSONArray();
    for (String label : querySeasonLabels(db)) arr.put(label);
    JSObject result = new JSObject();
    result.put("seasons", arr);
    call.resolve(result);
  }

  @PluginMethod
  public void getProfiles(PluginCall call) {
    // Profiles are the directory names under FenraRa4/profiles. A missing folder gives an empty
    // list.
    File profilesDir = new File(getContext().getFilesDir(), "FenraRa4/profiles");
    JSONArray arr = new JSONArray();
    // listFiles returns null when the folder is missing or cannot be read, and the null check
    // below turns that into an empty list.
    File[] dirs = profilesDir.listFiles(new DirectoryFilter());
    if (dirs != null) for (File d : dirs) arr.put(d.getName());
    JSObject result = new JSObject();
    result.put("profiles", arr);
    call.resolve(result);
  }

  /**
   * getBunchPositionHistory — last N SET/HAUL actions for a bunch.
   */
  @PluginMethod
  public void getBunchPositionHistory(PluginCall call) {
    // Ordering DESC with the limit picks the newest events, and the list is then reversed.
    // Example: with 15 SET/HAUL actions and limit 10, the 10 newest come back with the oldest of
    // them first. Ordering compares timestamp text.
    String profileId  = call.getString("profileId");
    String seasonLabel = call.getString("seasonLabel");
    int bunchId       = call.getInt("bunchId", Integer.MIN_VALUE);
    // limit defaults to 10 when absent and is passed to SQLite as the LIMIT text.
    int limit         = call.getInt("limit", 10);
    if (profileId == null || seasonLabel == null || bunchId == Integer.MIN_VALUE) {
      call.reject("profileId, seasonLabel and bunchId are required"); return;
    }
    SQLiteDatabase db = getProfileDb(profileId, false);
    List<JSObject> events = new ArrayList<>();
    Cursor c = db.query("actions", null,
      "season_label = ? AND bunch_id = ? AND type IN ('SET','HAUL')",
      new String[]{seasonLabel, String.valueOf(bunchId)},
      null, null, "timestamp DESC", String.valueOf(limit));
    try {
      while (c.moveToNext()) events.add(rowToActionJson(c));
    } finally { c.close(); }
    // Emit in chronological order (oldest first).
    JSONArray arr = new JSONArray();
    for (int i = events.size() - 1; i >= 0; i--) {
      arr.put(events.get(i));
    }
    JSObject result = new JSObject();
    result.put("events", arr);
    call.resolve(result);
  }

  // ══════════════════════════════════════════════════════════════════════════
  //  SETTINGS
  // ══════════════════════════════════════════════════════════════════════════

  @PluginMethod
  public void getSetting(PluginCall call) {
    // Reads one app-wide setting from the database held in dbHelper, not from a profile database.
    // An unknown key resolves with value null.
    String key = call.getString("key");
    if (key == null) { call.reject("key is required"); return; }
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor c = db.query("app_settings", new String[]{"value"}, "key = ?",
      new String[]{key}, null, null, null);
    String value = null;
    try { if (c.moveToFirst()) value = c.getString(0); } finally { c.close(); }
    JSObject result = new JSObject();
    result.put("value", value);
    call.resolve(result);
  }

  @PluginMethod
  public void setSetting(PluginCall call) {
    // Upserts an app-wide setting. An absent value stores NULL, and replace-on-conflict overwrites
    // an earlier value for the key.
    String key   = call.getString("key");
    String value = call.getString("value");
    if (key == null) { call.reject("key is required"); return; }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("key",   key);
    cv.put("value", value);
    db.insertWithOnConflict("app_settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void getAllSettings(PluginCall call) {
    // Returns all app-wide settings as one object, values as stored text.
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    JSObject result = new JSObject();
    result.put("settings", queryKeyValueTable(db, "app_settings"));
    call.resolve(result);
  }

  @PluginMethod
  public void getProfileSettings(PluginCall call) {
    // Same key/value read as getAllSettings, but from the profile's own settings table.
    String profileId = call.getString("profileId");
    if (profileId == null) { call.reject("profileId is required"); return; }
    SQLiteDatabase db = getProfileDb(profileId, false);
    JSObject result = new JSObject();
    result.put("settings", queryKeyValueTable(db, "settings"));
    call.resolve(result);
  }

  @PluginMethod
  public void setProfileSetting(PluginCall call) {
    // Profile-level counterpart of setSetting, writing to the profile database.
    String profileId = call.getString("profileId");
    String key       = call.getString("key");
    String value     = call.getString("value");
    if (profileId == null || key == null) {
      call.reject("profileId and key are required"); return;
    }
    SQLiteDatabase db = getProfileDb(profileId, true);
    ContentValues cv = new ContentValues();
    cv.put("key",   key);
    cv.put("value", value);
    db.insertWithOnConflict("settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    call.resolve(new JSObject());
  }

  // ══════════════════════════════════════════════════════════════════════════
  //  MAINTENANCE
  // ══════════════════════════════════════════════════════════════════════════

  @PluginMethod
  public void backupNow(PluginCall call) {
    // Resolves with an empty object once BackupService.backupAll returns; this method adds no
    // error handling of its own.
    BackupService.backupAll(getContext(), null);
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void backupProfile(PluginCall call) {
    // Backs up one profile through BackupService and resolves when that call returns.
    String profileId = call.getString("profileId");
    if (profileId == null) { call.reject("profileId is required"); return; }
    BackupService.backupProfile(getContext(), profileId);
    call.resolve(new JSObject());
  }

  /**
   * bootstrapMissingProfilesData — bootstrap profile data found under baseDir.
   *
   * Returns: { bootstrapped: [...], skipped: [...] }
   */
  @PluginMethod
  public void bootstrapMissingProfilesData(PluginCall call) {
    // baseDir may be absent and is then passed on as null.
    String userBaseDir = call.getString("baseDir");
    try {
      JSONObject result = LegacyDataBootstrap.bootstrapProfiles(getContext(), userBaseDir);
      // If anything was bootstrapped, trigger a refresh.
      org.json.JSONArray bootstrapped = result.optJSONArray("bootstrapped");
      // DataRefresher runs only when at least one profile was bootstrapped. Both arrays are passed
      // through as returned, and either is null if the result lacks it.
      if (bootstrapped != null && bootstrapped.length() > 0) {
        DataRefresher.refresh(getContext());
      }
      JSObject ret = new JSObject();
      ret.put("bootstrapped", bootstrapped);
      ret.put("skipped", result.optJSONArray("skipped"));
      call.resolve(ret);
    } catch (Exception e) {
      call.reject("bootstrapMissingProfilesData failed: " + e.getMessage());
    }
  }

  @PluginMethod
  public void deleteFenraRa4Folder(PluginCall call) {
    // The settings helper is closed before its files are removed, and a new one is created
    // afterwards. Later settings calls therefore open a new database file instead of using the
    // closed helper.
    dbHelper.close();
    File folder = new File(getContext().getFilesDir(), "FenraRa4");
    deleteRecursive(folder);
    dbHelper = new AppDatabaseHelper(getContext());
    call.resolve(new JSObject());
  }

  // ══════════════════════════════════════════════════════════════════════════
  //  HELPERS
  // ══════════════════════════════════════════════════════════════════════════

  /** Adds a "beacons" array of linked MACs to each bunch object, keyed by its id. */
  public static void attachBeaconLinks(SQLiteDatabase db, JSONArray bunches) {
    // Loads every link in one query and groups them by bunch number, then looks up each bunch's
    // id. A bunch with no links still gets an empty beacons array. Elements must be JSObject
    // instances, as those built by queryBunches are, because of the cast below.
    Map<Integer, JSONArray> byBunch = new HashMap<>();
    Cursor c = db.query("beacon_bunch_links", new String[]{"mac", "bunch_number"},
      null, null, null, null, null);
    try {
      while (c.moveToNext()) {
        int bunchNumber = c.getInt(1);
        JSONArray macs = byBunch.get(bunchNumber);
        if (macs == null) {
          macs = new JSONArray();
          byBunch.put(bunchNumber, macs);
        }
        macs.put(c.getString(0));
      }
    } finally { c.close(); }
    for (int i = 0; i < bunches.length(); i++) {
      JSObject b = (JSObject) bunches.optJSONObject(i);
      if (b == null) continue;
      JSONArray macs = byBunch.get(b.optInt("id", Integer.MIN_VALUE));
      if (macs == null) macs = new JSONArray();
      b.put("beacons", macs);
    }
  }

  /**
   * Builds the MAC-keyed registry that getBeacons returns. type and category appear only when set.
   * history is decoded by parseJsonColumn and dropped when stored as the text null. last is always
   * present, with a JSON null for each missing reading.
   */
  public static JSObject buildBeaconRegistry(SQLiteDatabase db) {
    JSObject registry = new JSObject();
    Cursor c = db.query("beacons", null, null, null, null, null, null);
    try {
      while (c.moveToNext()) {
        String mac = getString(c, "mac");
        JSObject b = new JSObject();
        String type     = getString(c, "type");
        String category = getString(c, "category");
        String history  = getString(c, "history");
        if (type != null) b.put("type", type);
        if (category != null) b.put("category", category);
        if (history != null) {
          Object parsed = parseJsonColumn(history);
          if (parsed != null) b.put("history", parsed);
        }
        JSObject last = new JSObject();
        putOrNull(last, "lat",     getDouble(c, "last_lat"));
        putOrNull(last, "lon",     getDouble(c, "last_lon"));
        putOrNull(last, "time",    getString(c, "last_time"));
        putOrNull(last, "battery", getInt(c, "last_battery"));
        putOrNull(last, "temp",    getDouble(c, "last_temp"));
        b.put("last", last);
        registry.put(mac, b);
      }
    } finally { c.close(); }
    return registry;
  }

  /**
   * Works depth-first: children are removed before their directory because File.delete only
   * removes empty directories. Failed deletes are ignored, so anything that could not be deleted
   * stays in place.
   */
  private void deleteRecursive(File file) {
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children != null) {
        for (File child : children) deleteRecursive(child);
      }
    }
    file.delete();
  }

  /**
   * Index of the entry whose timestamp lies within 100 ms of the target, or -1. A timestamp that
   * does not parse (0) matches nothing, so an unparseable target finds no entry.
   */
  public static int findCatchHistoryEntry(JSONArray arr, long targetMillis) {
    // Returns the first match scanning from the start, so when two entries are within 100 ms the
    // earlier index wins. Example: target 1000 matches an entry at 1099 but not one at 1100.
    for (int i = 0; i < arr.length(); i++) {
      JSONObject entry = arr.optJSONObject(i);
      if (entry == null) continue;
      String ts = entry.optString("timestamp", null);
      long millis = parseIsoMillis(ts);
      if (ts != null && millis != 0L && Math.abs(millis - targetMillis) < 100L) return i;
    }
    return -1;
  }

  /** First trip number from start up that no bunch catch history or action of the season uses. */
  public static int findUnclaimedTripNumber(SQLiteDatabase db, String seasonLabel, int start) {
    // Collects Trip_ID values from every bunch's catch_history and the distinct trip_number values
    // of the season's actions, then counts up from start past each used number. Example: start 8
    // with 8 and 9 used returns 10. Malformed catch_history JSON is skipped. Numbers already in
    // trips are not checked here; addTrip passes a start above the season maximum.
    HashSet<Integer> used = new HashSet<>();
    Cursor c = db.query("bunches", new String[]{"catch_history"}, "season_label = ?",
      new String[]{seasonLabel}, null, null, null);
    try {
      while (c.moveToNext()) {
        String raw = c.isNull(0) ? null : c.getString(0);
        if (raw == null) continue;
        try {
          JSONArray arr = new JSONArray(raw);
          for (int i = 0; i < arr.length(); i++) {
            JSONObject entry = arr.optJSONObject(i);
            if (entry != null && entry.has("Trip_ID") && !entry.isNull("Trip_ID")) {
              used.add(entry.optInt("Trip_ID"));
            }
          }
        } catch (JSONException ignore) {}
      }
    } finally { c.close(); }
    // The distinct query returns each trip number once instead of one row per action.
    Cursor c2 = db.query(true, "actions", new String[]{"trip_number"},
      "season_label = ? AND trip_number IS NOT NULL", new String[]{seasonLabel},
      null, null, null, null);
    try {
      while (c2.moveToNext()) used.add(c2.getInt(0));
    } finally { c2.close(); }
    int n = start;
    while (used.contains(n)) n++;
    return n;
  }

  /**
   * These three getters return null both for a missing column and for SQL NULL, so callers can
   * tell an absent value from zero without relying on what Cursor's own getters do with NULL.
   */
  public static Double getDouble(Cursor c, String column) {
    int idx = c.getColumnIndex(column);
    if (idx >= 0 && !c.isNull(idx)) return c.getDouble(idx);
    return null;
  }

  public static Integer getInt(Cursor c, String column) {
    int idx = c.getColumnIndex(column);
    if (idx >= 0 && !c.isNull(idx)) return c.getInt(idx);
    return null;
  }

  public static String getString(Cursor c, String column) {
    int idx = c.getColumnIndex(column);
    if (idx >= 0 && !c.isNull(idx)) return c.getString(idx);
    return null;
  }

  /**
   * Keeps the SQLite storage class of a value: INTEGER comes back as Long, FLOAT as Double, and
   * anything else through getString. rowToTempJson uses it so a numeric time stays a number.
   */
  public static Object getTypedValue(Cursor c, int idx) {
    if (c.isNull(idx)) return null;
    switch (c.getType(idx)) {
      case Cursor.FIELD_TYPE_INTEGER: return c.getLong(idx);
      case Cursor.FIELD_TYPE_FLOAT:   return c.getDouble(idx);
      default:                        return c.getString(idx);
    }
  }

  /**
   * Path of a trip's JSON Lines trail, <profile>/gps/<stamp>_GPS.log. fileInGpsDir checks the name
   * before the folder is created, so a rejected profileId or tripStamp creates nothing.
   */
  private File gpsLogFile(String profileId, String tripStamp) {
    File dir = new File(getContext().getFilesDir(), "FenraRa4/profiles/" + profileId + "/gps");
    File file = fileInGpsDir(dir, tripStamp + "_GPS.log");
    if (!dir.exists()) dir.mkdirs();
    return file;
  }

  /**
   * Path of the older single JSON array file. It is only read, so the folder is not created here.
   */
  private File legacyGpsJsonFile(String profileId, String tripStamp) {
    File dir = new File(getContext().getFilesDir(), "FenraRa4/profiles/" + profileId + "/gps");
    return fileInGpsDir(dir, tripStamp + "_GPS.json");
  }

  /** Resolves name inside dir, requiring dir to lie under the profiles folder and the file under dir. */
  private File fileInGpsDir(File dir, String name) {
    // Canonical paths resolve .. segments and symbolic links, so a tripStamp such as ../x lands
    // outside dir and fails the prefix test. The trailing separator on both prefixes stops a
    // sibling such as profilesX from passing as profiles. An IOException from path resolution is
    // reported the same way.
    File file = new File(dir, name);
    try {
      String base = new File(getContext().getFilesDir(), "FenraRa4/profiles").getCanonicalPath() + File.separator;
      String dirPath = dir.getCanonicalPath() + File.separator;
      if (!dirPath.startsWith(base) || !file.getCanonicalPath().startsWith(dirPath)) {
        throw new IllegalArgumentException("Invalid profileId or tripStamp");
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid profileId or tripStamp", e);
    }
    return file;
  }

  /**
   * Gives the UTC time with milliseconds and a literal Z, the same pattern parseIsoMillis reads. A
   * new formatter is built per call because SimpleDateFormat instances are not thread-safe.
   */
  public static String isoNow() {
    DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    return fmt.format(new Date());
  }

  /**
   * Text for storing any JSON value. JSON null becomes the literal "null", and objects and arrays
   * become their JSON text. Strings keep their raw content without quotes, which parseJsonColumn
   * later returns unchanged.
   */
  public static String jsonText(Object value) {
    if (value == null || value == JSONObject.NULL) return "null";
    return value.toString();
  }

  /**
   * Accepts numbers and numeric strings: 2 gives 2.0 and "3.5" gives 3.5, while "abc", a missing
   * key or JSON null gives null. A null obj is allowed, so callers can pass an optObj result
   * directly.
   */
  public static Double optDbl(JSONObject obj, String key) {
    if (obj == null || !obj.has(key) || obj.isNull(key)) return null;
    Object v = obj.opt(key);
    if (v instanceof Number) return ((Number) v).doubleValue();
    try { return Double.parseDouble(v.toString()); } catch (Exception e) { return null; }
  }

  /**
   * intValue truncates numbers, so 7.9 gives 7. The string "7.9" fails parseInt and gives null,
   * while "7" gives 7.
   */
  public static Integer optInteger(JSONObject obj, String key) {
    if (obj == null || !obj.has(key) || obj.isNull(key)) return null;
    Object v = obj.opt(key);
    if (v instanceof Number) return ((Number) v).intValue();
    try { return Integer.parseInt(v.toString()); } catch (Exception e) { return null; }
  }

  /**
   * Returns null when the value is present but not an object, e.g. a string or an array.
   */
  public static JSONObject optObj(JSONObject obj, String key) {
    if (obj == null || !obj.has(key) || obj.isNull(key)) return null;
    Object v = obj.opt(key);
    return v instanceof JSONObject ? (JSONObject) v : null;
  }

  /**
   * Non-string values come back as their text, so 42 gives "42" and an object gives its JSON.
   */
  public static String optStr(JSONObject obj, String key) {
    if (obj == null || !obj.has(key) || obj.isNull(key)) return null;
    Object v = obj.opt(key);
    return v == null ? null : v.toString();
  }

  /**
   * A NULL or malformed stored history becomes an empty array, so edit and delete report the entry
   * as not found instead of failing on parse.
   */
  public static JSONArray parseCatchHistory(String raw) {
    if (raw == null) return new JSONArray();
    try { return new JSONArray(raw); } catch (JSONException e) { return new JSONArray(); }
  }

  /** Parses an ISO-8601 UTC timestamp with millis; 0 when missing or unparseable. */
  public static long parseIsoMillis(String iso) {
    // The pattern must match up to the Z, so a timestamp without the millisecond part throws
    // ParseException and yields 0. A genuine epoch-zero time is also 0 and cannot be told apart
    // from a failure.
    long millis = 0L;
    if (iso != null && !iso.isEmpty()) {
      DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
      try { millis = fmt.parse(iso).getTime(); } catch (ParseException ignore) {}
    }
    return millis;
  }

  /** Decodes a stored JSON array/object; other text is returned as-is, "null" as null. */
  public static Object parseJsonColumn(String raw) {
    // Only text starting with [ or { is parsed. Malformed JSON falls back to the original
    // untrimmed string, and plain text such as a note is returned as it is.
    if (raw == null) return null;
    String t = raw.trim();
    if (t.equals("null")) return null;
    try {
      if (t.startsWith("[")) return new JSONArray(t);
      if (t.startsWith("{")) return new JSONObject(t);
    } catch (JSONException ignore) {}
    return raw;
  }

  /**
   * Builds comma-separated ? markers for an IN list: 3 gives "?,?,?" and 0 gives an empty string.
   */
  public static String placeholders(int count) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++) {
      if (i > 0) sb.append(",");
      sb.append("?");
    }
    return sb.toString();
  }

  /**
   * Maps action JSON keys to columns, touching only keys that are present, so updateAction can
   * pass a full merged object and addAction a partial one. Nested values such as Location, undo
   * and new are stored as JSON text and come back parsed through rowToActionJson.
   */
  public static void putActionValues(ContentValues cv, JSONObject a) {
    putIfPresent(cv, a, "timestamp", "timestamp");
    putIfPresent(cv, a, "type",      "type");
    putIfPresent(cv, a, "bunchId",   "bunch_id");
    putIfPresent(cv, a, "Trip_ID",   "trip_number");
    putIfPresent(cv, a, "Location",  "location");
    putIfPresent(cv, a, "undo",      "undo_state");
    putIfPresent(cv, a, "new",       "new_state");
    // Only the boolean true stores 1; false, null or a string store 0.
    if (a.has("edited")) cv.put("edited", Boolean.TRUE.equals(a.opt("edited")) ? 1 : 0);
    putIfPresent(cv, a, "edited_at", "edited_at");
  }

  /**
   * Sets every beacon column on each call, absent fields as NULL, because syncBeaconRegistry
   * replaces whole rows. A missing last object gives NULL for all five readings through the
   * null-tolerant opt helpers. A missing or null history is stored as the text null.
   */
  public static void putBeaconValues(ContentValues cv, String mac, JSONObject b) {
    JSONObject last = optObj(b, "last");
    cv.put("mac",          mac);
    cv.put("type",         optStr(b, "type"));
    cv.put("category",     optStr(b, "category"));
    cv.put("last_lat",     optDbl(last, "lat"));
    cv.put("last_lon",     optDbl(last, "lon"));
    cv.put("last_time",    optStr(last, "time"));
    cv.put("last_battery", optInteger(last, "battery"));
    cv.put("last_temp",    optDbl(last, "temp"));
    cv.put("history", b.has("history") && !b.isNull("history") ? jsonText(b.opt("history")) : "null");
  }

  /**
   * Used for partial updates. Active is written only when present, and then stores 1 only for the
   * boolean true, so a JSON null or false deactivates the bunch.
   */
  public static void putBunchChanges(ContentValues cv, JSONObject b) {
    putIfPresent(cv, b, "id", "bunch_number");
    if (b.has("Active")) cv.put("active", Boolean.TRUE.equals(b.opt("Active")) ? 1 : 0);
    putBunchColumns(cv, b);
  }

  /**
   * Used for inserts, so active is always written. Example: Active absent or JSON null stores 1,
   * false stores 0, and the string "true" also stores 0 because only the boolean true counts.
   */
  public static void putBunchValues(ContentValues cv, JSONObject b) {
    putIfPresent(cv, b, "id", "bunch_number");
    // New bunches are active unless Active is explicitly set to something other than true.
    cv.put("active", b.has("Active") && !b.isNull("Active") && !Boolean.TRUE.equals(b.opt("Active")) ? 0 : 1);
    putBunchColumns(cv, b);
  }

  /**
   * Column mapping shared by inserts and updates; a new bunch field belongs here and in
   * rowToBunchJson. Nested values such as Location, tags and catch_history are stored as JSON text
   * and parsed on read.
   */
  private static void putBunchColumns(ContentValues cv, JSONObject b) {
    putIfPresent(cv, b, "type",              "type");
    putIfPresent(cv, b, "bunch_status",      "bunch_status");
    putIfPresent(cv, b, "trap_qty",          "trap_qty");
    putIfPresent(cv, b, "Trip_Set",          "trip_set");
    putIfPresent(cv, b, "Trip_Set_Time",     "trip_set_time");
    putIfPresent(cv, b, "Trip_Haul",         "trip_haul");
    putIfPresent(cv, b, "Trip_Haul_Time",    "trip_haul_time");
    putIfPresent(cv, b, "Trip_Catch",        "trip_catch");
    putIfPresent(cv, b, "Trip_Catch_Time",   "trip_catch_time");
    putIfPresent(cv, b, "Location",          "location");
    putIfPresent(cv, b, "product_status",    "product_status");
    putIfPresent(cv, b, "product_Location",  "product_location");
    putIfPresent(cv, b, "Last_Catch",        "last_catch");
    putIfPresent(cv, b, "product_bait",      "product_bait");
    putIfPresent(cv, b, "set_bait",          "set_bait");
    putIfPresent(cv, b, "notes",             "notes");
    putIfPresent(cv, b, "tags",              "tags");
    putIfPresent(cv, b, "trap_labels",       "trap_labels");
    putIfPresent(cv, b, "catch_history",     "catch_history");
    putIfPresent(cv, b, "Last_Soak_Minutes", "last_soak_minutes");
  }

  /**
   * Maps fuel JSON keys to columns for both inserts and partial updates. date goes to entry_date
   * and trip_id to trip_number, and rowToFuelJson maps them back the same way.
   */
  public static void putFuelValues(ContentValues cv, JSONObject e) {
    putIfPresent(cv, e, "date",      "entry_date");
    putIfPresent(cv, e, "liters",    "liters");
    putIfPresent(cv, e, "price",     "price");
    putIfPresent(cv, e, "level",     "level");
    putIfPresent(cv, e, "notes",     "notes");
    putIfPresent(cv, e, "logged_at", "logged_at");
    putIfPresent(cv, e, "trip_id",   "trip_number");
  }

  /** Copies key into column when present: null stays null, booleans become 0/1, the rest text. */
  public static void putIfPresent(ContentValues cv, JSONObject obj, String key, String column) {
    // Numbers are stored as their text, e.g. 12 becomes "12" and 3.5 becomes "3.5", and objects
    // and arrays become their JSON text. The split between absent and null is what partial updates
    // rely on: an absent key leaves the column untouched, while a null clears it.
    if (!obj.has(key)) return;
    if (obj.isNull(key)) { cv.putNull(column); return; }
    Object v = obj.opt(key);
    if (v instanceof Number) { cv.put(column, v.toString()); return; }
    if (v instanceof Boolean) { cv.put(column, ((Boolean) v) ? 1 : 0); return; }
    cv.put(column, v.toString());
  }

  /**
   * Leaves the key out when the column is NULL or holds the text null, unlike putOrNull, which
   * keeps the key with a JSON null.
   */
  public static void putJsonField(JSObject obj, String key, String raw) {
    if (raw == null) return;
    Object parsed = parseJsonColumn(raw);
    if (parsed != null) obj.put(key, parsed);
  }

  /**
   * A Java null becomes JSONObject.NULL, so the key stays present and serialises as null.
   */
  public static void putOrNull(JSObject obj, String key, Object value) {
    obj.put(key, value == null ? JSONObject.NULL : value);
  }

  /**
   * Every column is written, absent fields as NULL. The JSON key long maps to column lon, while
   * latt keeps its name. time goes through putTypedValue, so a number is stored as a number and a
   * string as text.
   */
  public static void putTempValues(ContentValues cv, JSONObject r) {
    cv.put("mac",  optStr(r, "mac"));
    cv.put("temp", optDbl(r, "temp"));
    cv.put("latt", optDbl(r, "latt"));
    cv.put("lon",  optDbl(r, "long"));
    cv.put("head", optDbl(r, "head"));
    putTypedValue(cv, "time", r.has("time") ? r.opt("time") : null);
  }

  /**
   * Insert mapping: every trip column is set, so absent keys store NULL, Crew stores the text
   * null, and hasMeta stores 1 only for the boolean true. Numeric fields go through optDbl and
   * optInteger, so numeric strings are accepted and unparseable ones become NULL. trip_number and
   * the season columns are set by addTrip.
   */
  public static void putTripValues(ContentValues cv, JSONObject t) {
    cv.put("status",             optStr(t, "Status"));
    cv.put("open_date",          optStr(t, "Open_Date"));
    cv.put("open_timestamp",     optStr(t, "Open_Timestamp"));
    cv.put("close_timestamp",    optStr(t, "Close_Timestamp"));
    cv.put("stamp",              optStr(t, "FileStamp"));
    cv.put("crew", t.has("Crew") && !t.isNull("Crew") ? jsonText(t.opt("Crew")) : "null");
    cv.put("notes",              optStr(t, "Notes"));
    cv.put("weights",            optStr(t, "Weights"));
    cv.put("canners_qty",        optDbl(t, "Canners_QTY"));
    cv.put("markets_qty",        optDbl(t, "Markets_QTY"));
    cv.put("total_qty",          optDbl(t, "Total_QTY"));
    cv.put("bunches_hauled",     optInteger(t, "Bunches_Hauled"));
    cv.put("bunches_set",        optInteger(t, "Bunches_Set"));
    cv.put("canners_weight",     optDbl(t, "Canners_Weight"));
    cv.put("markets_weight",     optDbl(t, "Markets_Weight"));
    cv.put("total_weight",       optDbl(t, "Total_Weight"));
    cv.put("distance_traveled",  optDbl(t, "Distance_Traveled"));
    cv.put("total_soak_minutes", optDbl(t, "Total_Soak_Minutes"));
    cv.put("soak_sample_count",  optInteger(t, "Soak_Sample_Count"));
    cv.put("has_meta", Boolean.TRUE.equals(t.opt("hasMeta")) ? 1 : 0);
  }

  /**
   * Preserves the Java type of a JSON value when storing it, unlike putIfPresent, which turns
   * numbers into text. JSON null clears the column, and any type not listed is stored as its text.
   */
  public static void putTypedValue(ContentValues cv, String column, Object value) {
    if (value == null || value == JSONObject.NULL) { cv.putNull(column); return; }
    if (value instanceof Integer) { cv.put(column, (Integer) value); return; }
    if (value instanceof Long)    { cv.put(column, (Long) value); return; }
    if (value instanceof Double)  { cv.put(column, (Double) value); return; }
    if (value instanceof Boolean) { cv.put(column, (Boolean) value); return; }
    cv.put(column, value.toString());
  }

  /**
   * Builds the bunch list that every bunch read and write returns. Rows are ordered by
   * bunch_number, converted by rowToBunchJson and then given their beacons arrays.
   */
  public static JSONArray queryBunches(SQLiteDatabase db, String seasonLabel) {
    JSONArray arr = new JSONArray();
    Cursor c = db.query("bunches", null, "season_label = ?", new String[]{seasonLabel},
      null, null, "bunch_number");
    try {
      while (c.moveToNext()) arr.put(rowToBunchJson(c));
    } finally { c.close(); }
    attachBeaconLinks(db, arr);
    return arr;
  }

  /**
   * Reads a two-column key/value table into one object. Both columns are read as strings, and a
   * repeated key keeps the last row read.
   */
  public static JSObject queryKeyValueTable(SQLiteDatabase db, String table) {
    JSObject result = new JSObject();
    Cursor c = db.query(table, new String[]{"key", "value"}, null, null, null, null, null);
    try {
      while (c.moveToNext()) result.put(c.getString(0), c.getString(1));
    } finally { c.close(); }
    return result;
  }

  /**
   * No ORDER BY is given, so the order is whatever SQLite returns for the UNION.
   */
  public static List<String> querySeasonLabels(SQLiteDatabase db) {
    List<String> labels = new ArrayList<>();
    Cursor c = db.rawQuery("SELECT season_label FROM trips WHERE season_label IS NOT NULL UNION SELECT season_label FROM bunches WHERE season_label IS NOT NULL",
      null);
    try {
      while (c.moveToNext()) labels.add(c.getString(0));
    } finally { c.close(); }
    return labels;
  }

  /**
   * Reads line by line and adds \n after each line, so the result ends with a newline whenever the
   * file is non-empty, and \r\n endings come back as \n. FileReader uses the platform default
   * charset.
   */
  public static String readFile(File file) throws IOException {
    StringBuilder sb = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      String line;
      while ((line = reader.readLine()) != null) {
        sb.append(line).append("\n");
      }
    }
    return sb.toString();
  }

  /**
   * append true adds to the end of the file, while false replaces its content. Try-with-resources
   * closes and flushes the writer even when write throws.
   */
  public static void writeFile(File file, String content, boolean append) throws IOException {
    try (Writer writer = new FileWriter(file, append)) {
      writer.write(content);
    }
  }

  /**
   * Inverse of putActionValues. Trip_ID and edited_at appear only when set, and edited only as
   * true. Nested columns are parsed back by putJsonField, so a Location stored as text comes back
   * as an object.
   */
  public static JSObject rowToActionJson(Cursor c) {
    JSObject a = new JSObject();
    a.put("timestamp", getString(c, "timestamp"));
    a.put("type",      getString(c, "type"));
    a.put("bunchId",   getInt(c, "bunch_id"));
    Integer tripNumber = getInt(c, "trip_number");
    if (tripNumber != null) a.put("Trip_ID", tripNumber);
    putJsonField(a, "Location", getString(c, "location"));
    putJsonField(a, "undo",     getString(c, "undo_state"));
    putJsonField(a, "new",      getString(c, "new_state"));
    Integer edited = getInt(c, "edited");
    if (edited != null && edited != 0) a.put("edited", true);
    String editedAt = getString(c, "edited_at");
    if (editedAt != null) a.put("edited_at", editedAt);
    return a;
  }

  /**
   * Inverse of putBunchColumns. Scalars keep their key with a JSON null when empty, while nested
   * columns are parsed and left out when empty. A NULL active reads as true, matching the insert
   * default in putBunchValues.
   */
  public static JSObject rowToBunchJson(Cursor c) {
    JSObject b = new JSObject();
    putOrNull(b, "id", getInt(c, "bunch_number"));
    Integer active = getInt(c, "active");
    b.put("Active", active == null || active != 0);
    putOrNull(b,    "type",              getString(c, "type"));
    putOrNull(b,    "bunch_status",      getString(c, "bunch_status"));
    putOrNull(b,    "trap_qty",          getInt(c, "trap_qty"));
    putOrNull(b,    "Trip_Set",          getInt(c, "trip_set"));
    putOrNull(b,    "Trip_Set_Time",     getString(c, "trip_set_time"));
    putOrNull(b,    "Trip_Haul",         getInt(c, "trip_haul"));
    putOrNull(b,    "Trip_Haul_Time",    getString(c, "trip_haul_time"));
    putOrNull(b,    "Trip_Catch",        getInt(c, "trip_catch"));
    putOrNull(b,    "Trip_Catch_Time",   getString(c, "trip_catch_time"));
    putJsonField(b, "Location",          getString(c, "location"));
    putOrNull(b,    "product_status",    getString(c, "product_status"));
    putJsonField(b, "product_Location",  getString(c, "product_location"));
    putJsonField(b, "Last_Catch",        getString(c, "last_catch"));
    putJsonField(b, "product_bait",      getString(c, "product_bait"));
    putJsonField(b, "set_bait",          getString(c, "set_bait"));
    putOrNull(b,    "notes",             getString(c, "notes"));
    putJsonField(b, "tags",              getString(c, "tags"));
    putJsonField(b, "trap_labels",       getString(c, "trap_labels"));
    putJsonField(b, "catch_history",     getString(c, "catch_history"));
    putOrNull(b,    "Last_Soak_Minutes", getDouble(c, "last_soak_minutes"));
    return b;
  }

  /**
   * Unlike the trip and bunch converters, this one leaves null columns out instead of sending a
   * JSON null; id is always put.
   */
  public static JSObject rowToFuelJson(Cursor c) {
    JSObject e = new JSObject();
    e.put("id", getInt(c, "id"));
    String date = getString(c, "entry_date");
    if (date != null) e.put("date", date);
    Double liters = getDouble(c, "liters");
    if (liters != null) e.put("liters", liters);
    Double price = getDouble(c, "price");
    if (price != null) e.put("price", price);
    Double level = getDouble(c, "level");
    if (level != null) e.put("level", level);
    String notes = getString(c, "notes");
    if (notes != null) e.put("notes", notes);
    String loggedAt = getString(c, "logged_at");
    if (loggedAt != null) e.put("logged_at", loggedAt);
    Integer tripNumber = getInt(c, "trip_number");
    if (tripNumber != null) e.put("trip_id", tripNumber);
    return e;
  }

  /**
   * Inverse of putTempValues: column lon goes back out as long, null values are left out, and time
   * keeps its stored type through getTypedValue.
   */
  public static JSObject rowToTempJson(Cursor c) {
    JSObject r = new JSObject();
    String mac = getString(c, "mac");
    if (mac != null) r.put("mac", mac);
    Double temp = getDouble(c, "temp");
    if (temp != null) r.put("temp", temp);
    Double latt = getDouble(c, "latt");
    if (latt != null) r.put("latt", latt);
    Double lon = getDouble(c, "lon");
    if (lon != null) r.put("long", lon);
    Double head = getDouble(c, "head");
    if (head != null) r.put("head", head);
    int timeIdx = c.getColumnIndex("time");
    if (timeIdx >= 0) {
      Object time = getTypedValue(c, timeIdx);
      if (time != null) r.put("time", time);
    }
    return r;
  }

  /**
   * Renames columns for the caller, tag_value to value and current_bunch_id to bunchId. A NULL
   * active reads as true.
   */
  public static JSObject rowToTrapJson(Cursor c) {
    JSObject t = new JSObject();
    t.put("id", getInt(c, "id"));
    putOrNull(t, "value", getString(c, "tag_value"));
    Integer active = getInt(c, "active");
    t.put("active", active == null || active != 0);
    putOrNull(t, "bunchId", getInt(c, "current_bunch_id"));
    return t;
  }

  /**
   * Inverse of putTripValues: every key is present, with empty ones as JSON null. Crew text is
   * parsed back, so the stored text null yields a JSON null. hasMeta is false unless the column is
   * non-zero.
   */
  public static JSObject rowToTripJson(Cursor c) {
    JSObject t = new JSObject();
    putOrNull(t, "Trip_ID",            getInt(c, "trip_number"));
    putOrNull(t, "Status",             getString(c, "status"));
    putOrNull(t, "Open_Date",          getString(c, "open_date"));
    putOrNull(t, "Open_Timestamp",     getString(c, "open_timestamp"));
    putOrNull(t, "Close_Timestamp",    getString(c, "close_timestamp"));
    putOrNull(t, "FileStamp",          getString(c, "stamp"));
    String crew = getString(c, "crew");
    putOrNull(t, "Crew",               crew != null ? parseJsonColumn(crew) : null);
    putOrNull(t, "Notes",              getString(c, "notes"));
    putOrNull(t, "Weights",            getString(c, "weights"));
    putOrNull(t, "Canners_QTY",        getDouble(c, "canners_qty"));
    putOrNull(t, "Markets_QTY",        getDouble(c, "markets_qty"));
    putOrNull(t, "Total_QTY",          getDouble(c, "total_qty"));
    putOrNull(t, "Bunches_Hauled",     getInt(c, "bunches_hauled"));
    putOrNull(t, "Bunches_Set",        getInt(c, "bunches_set"));
    putOrNull(t, "Canners_Weight",     getDouble(c, "canners_weight"));
    putOrNull(t, "Markets_Weight",     getDouble(c, "markets_weight"));
    putOrNull(t, "Total_Weight",       getDouble(c, "total_weight"));
    putOrNull(t, "Distance_Traveled",  getDouble(c, "distance_traveled"));
    putOrNull(t, "Total_Soak_Minutes", getDouble(c, "total_soak_minutes"));
    putOrNull(t, "Soak_Sample_Count",  getInt(c, "soak_sample_count"));
    Integer hasMeta = getInt(c, "has_meta");
    t.put("hasMeta", hasMeta != null && hasMeta != 0);
    return t;
  }

  /** First four-digit run in the season label, or null. */
  public static Integer seasonYearOf(String seasonLabel) {
    // Example: "Season 2024-25" gives 2024 and "Spring" gives null. A longer run of digits also
    // matches, so "x12345" gives 1234.
    if (seasonLabel == null) return null;
    Matcher m = Pattern.compile("\\d{4}").matcher(seasonLabel);
    return m.find() ? Integer.valueOf(m.group()) : null;
  }

  /** Leading four-digit year of a trip stamp, or null. */
  public static Integer yearFromTripStamp(String stamp) {
    // Example: "2025A" gives 2025, while "T2025" gives null because the digits must start the
    // stamp.
    if (stamp == null) return null;
    Matcher m = Pattern.compile("^(\\d{4})").matcher(stamp);
    return m.find() ? Integer.valueOf(m.group(1)) : null;
  }
}
