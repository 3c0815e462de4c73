/*
 * Runs as a long-lived Android service that records location fixes during a trip, scans BLE
 * advertisements for tags, receives and sends catch ping frames, and derives a heading from the
 * rotation vector sensor blended with the GPS course. Trip settings arrive as JSON in
 * SET_TRIP_STATE intents. onStartCommand applies them to fields, starts or ends the trip through
 * startTrip and endTrip, switches BLE on or off, and persists the state so onCreate can restore it
 * after a restart. Fixes pass through recordFix into an in-memory gpsCache and into a gpsBuffer
 * that flushGpsBuffer appends to a per-trip line log under gpsLock; in file mode endTrip turns
 * that log into GPS.json. Scan results go through processServiceData into bleDevices and the
 * bounded bunchLog, catchPingLog and eventLog lists. When bleDebugLog is on, they also go into
 * bleLogBuffer, which flushBleLog writes next to the GPS log under bleLogLock.
 */
package com.fenrara.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.fenrara.app.MainActivity;
import com.fenrara.app.backup.FenraRaBackupWorker;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AdvertiseStopTask;
import unnamed.AppDatabaseHelper;
import unnamed.BleEventRecord;
import unnamed.BleScanCallback;
import unnamed.CatchPingAdvertiseCallback;
import unnamed.CatchPingEntry;
import unnamed.CounterLogEntry;
import unnamed.DelayedTask;
import unnamed.GnssTimeListener;
import unnamed.GpsLocationCallback;
import unnamed.LiveTag;
import unnamed.ProfileSyncTask;

/**
 * Foreground service that records GPS fixes during a trip, scans BLE tags, sends and receives
 * catch ping frames, and turns rotation vector events into a heading. Trip state arrives through
 * SET_TRIP_STATE intents and is mirrored into the "fenrara" SharedPreferences.
 */
public class FenraRaService extends Service implements SensorEventListener {

    /**
     * Static handle to the running service, set in onCreate and reset to null in onDestroy, so
     * code reaching the service through it sees null once the instance is destroyed.
     */
    public static FenraRaService instance;
    /**
     * Created once in onCreate. onStartCommand and requestGpsInterval both replace the location
     * request by removing locationListener from this client and then re-registering it.
     */
    public FusedLocationProviderClient fusedLocationClient;
    public LocationManager locationManager;
    public GpsLocationCallback locationListener;

    // ── Compass / heading ────────────────────────────────────────────────────
    // Gate: the sensor listener is only registered while the
    // CompassHeadingEnabled flag is true.
    public SensorManager sensorManager;
    /**
     * Stays null when the device has no TYPE_ROTATION_VECTOR sensor. Every registration path
     * checks for that and logs that the heading stays GPS-only instead of registering.
     */
    public Sensor rotationSensor;

    // Raw compass heading from the rotation vector sensor, 0-360 deg.
    // NaN until the first event arrives.
    public volatile float compassHeading = Float.NaN;

    // Final heading: compass blended with GPS course by speed (see
    // onSensorChanged). NaN if CompassHeadingEnabled is off or no
    // heading reading is available yet.
    public volatile float smoothedHeading = Float.NaN;

    // Whether the compass listener should be registered (CompassHeadingEnabled).
    public volatile boolean compassEnabled = false;

    public long lastHeadingTime = 0;

    // Calibration offset added to the compass heading, restored from preferences.
    public volatile float headingOffsetDeg = 0f;

    /**
     * Persisted to preferences and restored in onCreate; recordFix and ARRIVE logging check it.
     * tripRunning is changed only by startTrip and endTrip and is not persisted, so after a
     * restart tripActive can be true while tripRunning is false, and the next active
     * SET_TRIP_STATE then runs startTrip.
     */
    public boolean tripActive = false;
    public boolean tripRunning = false;   // prevents double start/stop
    public boolean demoMode = false;
    public boolean bleEnabled = false;
    // When on, BLE events and lifecycle entries are buffered and written to
    // BLE_v3.log (see flushBleLog). BLE scanning itself is not affected.
    public boolean bleDebugLog = false;

    // Set from SET_TRIP_STATE and persisted to the same SharedPreferences
    // as tripActive so they survive a service restart.
    public String profile = "";
    public String season = "";
    public String tripFileStamp = "";
    public String baseDir = "";

    // SQLite storage switch, read from app_settings in readSqliteFlag() on each
    // SET_TRIP_STATE. When on, the GPS log goes to the app's private files dir
    // (see gpsLogFile()) and no GPS.json is built at trip end.
    public boolean sqlStorageEnabled = false;

    /**
     * Interval of the current fused location request, or -1 when none has been recorded.
     * requestGpsInterval returns early when asked for this same value, and onTaskRemoved resets it
     * to -1 so the next request is issued again.
     */
    public long gpsIntervalMillis = -1;
    /**
     * onStartCommand re-arms the 4000 ms request only when more than 15000 ms separate the current
     * time from this value.
     */
    public long lastGpsStartMillis = 0;

    public long lastStopMillis = 0;

    /**
     * Guards registerGnssTime so the GNSS listener is registered only once. It stays false after a
     * SecurityException, so a later call tries again.
     */
    public boolean gnssTimeRegistered = false;
    /**
     * Registered with LocationManager's GPS provider in registerGnssTime and removed in
     * onTaskRemoved and onDestroy.
     */
    public final GnssTimeListener gnssListener = new GnssTimeListener(this);

    public volatile JSONObject cachedState = null;
    public final java.util.ArrayDeque<JSONObject> pendingQueue = new java.util.ArrayDeque<>();

    /**
     * Fix records waiting to be appended to the GPS line log. They are guarded by gpsLock and
     * flushed by recordFix once 50 are queued or 10 s have passed since the last flush.
     */
    public final ArrayList<JSONObject> gpsBuffer = new ArrayList<>();
    /**
     * Starts at 0, so the first saved fix of a service instance meets the 10 s rule at once (now
     * minus 0 is at least 10000) and flushes immediately.
     */
    public long lastFlushMillis = 0;
    /**
     * Guards gpsBuffer, gpsCache and the GPS.json finalization in endTrip. The monitor is
     * reentrant, so recordFix can call flushGpsBuffer while already holding it.
     */
    public final Object gpsLock = new Object();
    /**
     * Read by processServiceData as an alternative position source; whichever of this and
     * lastGpsLocation has the later getTime() is used.
     */
    public android.location.Location lastKnownFix = null;
    public long lastUpdateMillis = 0;
    /**
     * Guards bleLogBuffer and the BLE_v3.log append. appendLog calls flushBleLog while holding it,
     * which works because Java monitors are reentrant.
     */
    public final Object bleLogLock = new Object();
    /**
     * Last fix that was actually queued for disk. The 5 m small-move test compares against it, so
     * while still, the distance is measured from the last saved point rather than from the
     * previous fix.
     */
    public android.location.Location lastBufferedFix = null;
    /**
     * Time of the last save made because 60 s had passed. In still mode a point reaches disk only
     * when more than 60000 ms separate the fix from this value.
     */
    public long lastPeriodicMillis = 0;

    /**
     * recordFix's still-detection state: stillCount counts consecutive slow, small-move fixes, and
     * 15 of them switch inStillMode on. Any other fix resets both.
     */
    public int stillCount = 0;
    public boolean inStillMode = false;

    /**
     * Main-looper handler that runs stopScanTask right after a scan starts and the advertising
     * stop task two seconds after sendCatchPing.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every fix of the current trip, newest last, capped at 50000 entries. It is replaced
     * wholesale by loadGpsCache and startTrip and must be touched only under gpsLock.
     */
    public org.json.JSONArray gpsCache = new org.json.JSONArray();

    // Most recent GPS fix; used for the compass blend and as a position
    // for BLE sightings. Null until GPS has a fix.
    public volatile android.location.Location lastGpsLocation = null;
    // Preferred position for BLE sightings when set.
    public volatile android.location.Location recentLocation = null;
    // Set by the plugin's injectLocation and cleared by endDemoLocation. While set, fixes from
    // the fused location client are not recorded (see GpsLocationCallback).
    public volatile android.location.Location demoLocation = null;

    /**
     * Becomes true only after startScan returns without throwing; stopBle clears it first.
     * startBle and the live BLE switch in onStartCommand use it to avoid double starts.
     */
    public boolean bleRunning = false;
    public android.bluetooth.le.BluetoothLeScanner bleScanner;
    /**
     * Created on demand by startBle and quit by stopBle and onDestroy. bleHandler is bound to its
     * looper and is cleared together with it.
     */
    public android.os.HandlerThread bleThread;
    public android.os.Handler bleHandler;
    public BleScanCallback scanCallback;
    public BluetoothLeAdvertiser bleAdvertiser;
    /**
     * Rebuilt on every startBle, together with scanSettings and scanCallback.
     */
    public ArrayList<android.bluetooth.le.ScanFilter> scanFilters;
    public android.bluetooth.le.ScanSettings scanSettings;
    /**
     * Each startBle posts bleScanTimeoutTask here 60000 ms later, first removing any earlier
     * pending copy; stopBle removes it.
     */
    public final android.os.Handler bleScanTimeoutHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Holds tripFlushTask, posted 300 s after startTrip and removed in endTrip and onDestroy.
     */
    public final android.os.Handler tripHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * A single worker thread, so tasks submitted here, such as the ProfileSyncTask queued at trip
     * end, run one at a time in submission order. onDestroy shuts it down.
     */
    public final java.util.concurrent.ExecutorService backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Posted on tripHandler by startTrip and cancelled by endTrip and onDestroy.
     */
    public final DelayedTask tripFlushTask = new DelayedTask(this, (byte) 0);

    /**
     * Live tags keyed by MAC. processServiceData creates an entry on first sighting and updates it
     * on each later one. The departed flag decides whether the next sighting counts as an ARRIVE.
     */
    public final java.util.concurrent.ConcurrentHashMap<String, LiveTag> bleDevices = new java.util.concurrent.ConcurrentHashMap<>();
    // [BunchLogged] entries, one per new counter event.
    public final java.util.ArrayList<CounterLogEntry> bunchLog = new java.util.ArrayList<>();
    // [CatchPingRX] accepted catch ping frames.
    public final java.util.ArrayList<CatchPingEntry> catchPingLog = new java.util.ArrayList<>();
    // Receiver binding for catch ping frames.
    // 0 = no binding configured yet (accept any receiverId).
    // Non-zero = configured binding (only accept matching receiverId).
    public volatile int receiverId = 0;
    // When off, received catch ping frames are dropped.
    public volatile boolean catchPingReceive = false;
    /**
     * Recent BLE events, capped at 200 entries with the oldest removed first, cleared at each
     * startTrip and exposed 50 at a time by getEventsJson.
     */
    public final java.util.ArrayList<BleEventRecord> eventLog = new java.util.ArrayList<>();
    // Known bunch counts per tag, copied into newly seen tags.
    public final java.util.concurrent.ConcurrentHashMap<String, Integer> bunchCounts = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Posted on mainHandler right after a scan starts and removed by stopBle and onDestroy.
     */
    public final DelayedTask stopScanTask = new DelayedTask(this, (byte) 1);

    /**
     * Set only when onStartCommand's 4000 ms request succeeds; requestGpsInterval does not touch
     * it. onTaskRemoved removes location updates only when it is true.
     */
    public boolean gpsRequested = false;

    public final DelayedTask bleScanTimeoutTask = new DelayedTask(this, (byte) 2);

    /**
     * JSON lines waiting for BLE_v3.log. appendLog fills it and flushes at 50 entries; several
     * lifecycle paths flush it too.
     */
    public final java.util.ArrayList<JSONObject> bleLogBuffer = new java.util.ArrayList<>();

    /**
     * Screen-bright wake lock held for the length of a trip. It is not reference counted, so a
     * single release frees it no matter how many times acquire was requested.
     */
    public PowerManager.WakeLock wakeLock;

    /**
     * Runs once per service instance. It publishes instance, builds the location clients, looks up
     * the rotation sensor, creates the notification channel that startTrip's foreground
     * notification needs, and restores trip fields from preferences.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        Log.d("FenraRaGPS", "Service created");

        // debug log
        Log.d("FenraRaGPS", "BUILD MARKER: gps-flush-pacing-v1");

        // ─────────────────────────────────────────────────────────────────────
        // GPS SETUP (create/cleanup) - distinct from requestGpsInterval()
        // (start/stop). Runs once, at service creation.
        // ─────────────────────────────────────────────────────────────────────
        if (locationListener == null) {
            // locationManager is fetched before registerGnssTime runs, because that method does
            // nothing while the manager is null.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            registerGnssTime();
            locationListener = new GpsLocationCallback(this);
        }

        // ── COMPASS (gated) ──────────────────────────────────────────────────
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        if (compassEnabled) {
            if (sensorManager != null && rotationSensor != null) {
                sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
            } else {
                Log.w("FenraRaGPS", "No rotation vector sensor - heading will stay GPS-only");
            }
        }

        // Notification channels exist only from Android O. The channel id must match the one
        // startTrip passes to its notification builder, or that notification has no valid channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("fenrara_main_service", "FenraRa Service", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Keeps FenraRa GPS and beacons running");

            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }

        // Restore tripActive from the "fenrara" SharedPreferences.
        // This survives a service restart — GPS + BLE resume without the renderer.
        SharedPreferences prefs =
                getSharedPreferences("fenrara", Context.MODE_PRIVATE);
        // Only tripActive comes back here; tripRunning keeps its default false, so the trip itself
        // restarts only through a later SET_TRIP_STATE.
        tripActive = prefs.getBoolean("tripActive", false);

        // Restore the paths/strings too, so a restarted service knows
        // where to write immediately without waiting for a fresh SET_TRIP_STATE.
        profile = prefs.getString("profile", "");
        season = prefs.getString("season", "");
        tripFileStamp = prefs.getString("tripFileStamp", "");
        baseDir = prefs.getString("baseDir", "");
        // Only this method reads the heading offset key, and onStartCommand does not write it, so
        // the value loaded here stays in place for the service's lifetime unless another writer
        // changes the field.
        headingOffsetDeg = prefs.getFloat("headingOffsetDeg", 0f);

        // At this point sqlStorageEnabled still holds its default false, so loadGpsCache reads the
        // file-mode paths built from the restored profile, season and stamp.
        if (tripActive) {
            try {
                loadGpsCache();
            } catch (Exception e) {
                Log.e("FenraRaGPS", "LOAD CACHE CRASH", e);
            }
        }
    }

    /**
     * On every start it re-arms GPS at 4000 ms when due, tries to start BLE with the current flag,
     * and applies a SET_TRIP_STATE payload if the intent carries one.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("FenraRaGPS", "Service started (onStartCommand)");

        long now = System.currentTimeMillis();

        // Skipped only while a 4000 ms request is already in force. For example, after recordFix
        // has switched to 1000 ms, gpsIntervalMillis is 1000, so the test passes and the request
        // is reset to 4000 ms.
        if (now - lastGpsStartMillis > 15000 && !(gpsRequested && gpsIntervalMillis == 4000)) {
            // Permission check
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w("FenraRaGPS", "No GPS permission");
            } else {
                registerGnssTime();

                // Both objects come from onCreate; without them there is nothing to register.
                if (fusedLocationClient == null || locationListener == null) {
                    Log.w("FenraRaGPS", "GPS not setup");
                } else {
                    long intervalMillis = 4000;

                    LocationRequest request = new LocationRequest.Builder(
                                    Priority.PRIORITY_HIGH_ACCURACY,
                                    intervalMillis
                            ).setMinUpdateIntervalMillis(Math.min(intervalMillis, 4000))
                            .setMaxUpdateDelayMillis(0)
                            .build();

                    try {
                        // Clean stop (IMPORTANT)
                        fusedLocationClient.removeLocationUpdates(locationListener);

                        // Restart with new interval
                        fusedLocationClient.requestLocationUpdates(
                                request,
                                locationListener,
                                Looper.getMainLooper()
                        );
                        // Recording the interval lets requestGpsInterval recognise a later request
                        // for 4000 ms as already active and skip it.
                        gpsRequested = true;
                        gpsIntervalMillis = intervalMillis;

                        Log.i("FenraRaGPS", "GPS started @" + intervalMillis + "ms");
                    } catch (Exception e) {
                        Log.e("FenraRaGPS", "Start GPS failed", e);
                    }
                }
            }
        }

        // Runs with the bleEnabled value left by the previous payload. On a fresh instance that is
        // false, so this call returns early and BLE starts only after the payload below sets the
        // flag.
        startBle();
        if (intent != null && "SET_TRIP_STATE".equals(intent.getAction())) {
            try {
                String json = intent.getStringExtra("state");
                if (json != null) {
                    JSONObject state = new JSONObject(json);

                    // Missing keys default to false, so a payload without "active" ends a running
                    // trip, and one without "BLE" stops a running scan.
                    boolean active = state.optBoolean("active", false);
                    boolean demo = state.optBoolean("demo", false);
                    boolean ble = state.optBoolean("BLE", false);
                    // Controls BLE_v3.log file writing only, not whether BLE
                    // runs - that's decided separately by "BLE" above.
                    boolean bleDebugLogFlag = state.optBoolean("BLEDebugLog", false);
                    boolean newHeadingFlag = state.optBoolean("CompassHeadingEnabled", false);
                    // The listener is touched only when the flag changes. Turning it off
                    // unregisters the listener and resets both headings to NaN so readers see no
                    // stale value.
                    if (newHeadingFlag != compassEnabled) {
                        compassEnabled = newHeadingFlag;
                        if (compassEnabled) {
                            if (sensorManager != null && rotationSensor != null) {
                                sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
                            } else {
                                Log.w("FenraRaGPS", "No rotation vector sensor - heading will stay GPS-only");
                            }
                        } else {
                            if (sensorManager != null) sensorManager.unregisterListener(this);
                            compassHeading = Float.NaN;
                            smoothedHeading = Float.NaN;
                        }
                    }
                    // The four strings are overwritten unconditionally; a payload lacking them
                    // resets them to empty, which changes the folders gpsLogFile and gpsJsonFile
                    // build.
                    String newProfile = state.optString("Profile", "");
                    String newSeason = state.optString("Season", "");
                    String newStamp = state.optString("TripFileStamp", "");
                    String newBaseDir = state.optString("baseDir", "");

                    profile = newProfile;
                    season = newSeason;
                    tripFileStamp = newStamp;
                    baseDir = newBaseDir;

                    // Re-read on every payload, before startTrip or endTrip, so the storage mode
                    // those methods use matches the current database setting.
                    sqlStorageEnabled = readSqliteFlag();

                    demoMode = demo;
                    bleEnabled = ble;

                    bleDebugLog = bleDebugLogFlag;

                    Log.d("FenraRaGPS", "handleTripState" + active + " >>" + tripActive + " >>tripRunning= " + tripRunning);
                    // Transition handling
                    if (active && !tripRunning) {
                        startTrip();
                        Log.d("FenraRaGPS", "Trip START");
                    } else if (!active && tripRunning) {
                        Log.d("FenraRaGPS", "Trip END");
                        flushGpsBuffer();
                        flushBleLog();
                        endTrip();
                    }

                    // Live BLE control (no restart required)
                    Log.d("FenraRaGPS", "BLE active?" + bleEnabled);
                    Log.d("FenraRaGPS", "bleRunning?" + bleRunning);

                    // BLE is started or stopped live to match the payload; no trip transition is
                    // needed.
                    if (bleEnabled && !bleRunning) {
                        startBle();
                        Log.d("FenraRaBLE", "Restart BLE?" );
                    }

                    if (!bleEnabled && bleRunning) {
                        stopBle();
                        Log.d("FenraRaBLE", "Stop BLE?" );
                    }

                    // startTrip and endTrip already set tripActive, so this assignment mainly
                    // covers payloads that cause no transition before the state is persisted.
                    tripActive = active;
                    // Persist everything we care about.
                    getSharedPreferences("fenrara", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("tripActive", tripActive)
                            .putString("profile", profile)
                            .putString("season", season)
                            .putString("tripFileStamp", tripFileStamp)
                            .putString("baseDir", baseDir)
                            .apply();
                }
            } catch (Exception e) {
                Log.e("FenraRaGPS", "Bad trip state", e);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it; the
        // restore in onCreate applies when something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * When the app's task is swiped away, it stops BLE and GPS, flushes both buffers, drops the
     * notification and stops the service.
     */
    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        Log.w("FenraRaGPS", "App swiped away - stopping service");
        // stop BLE and GPS before killing service

        stopBle();
        // Only a request made by onStartCommand sets gpsRequested, so updates requested solely
        // through requestGpsInterval are not removed here.
        if (gpsRequested) {
            try {
                fusedLocationClient.removeLocationUpdates(locationListener);

                if (locationManager != null) {
                    locationManager.removeUpdates(gnssListener);
                }

                gpsRequested = false;
                // Resetting to -1 makes the next requestGpsInterval call issue a fresh request,
                // whatever interval it asks for.
                gpsIntervalMillis = -1;
                Log.i("FenraRaGPS", "GPS stopped");
            } catch (Exception e) {
                Log.e("FenraRaGPS", "Stop GPS failed", e);
            }
        }

        // kill service immediately
        flushGpsBuffer();
        flushBleLog();
        try {
            // true also removes the notification; any exception is ignored so stopSelf still runs.
            stopForeground(true);
        } catch (Exception ignored) {}

        stopSelf();

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning null means clients cannot bind; the service is driven only by start intents.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Order matters here: the wake lock and sensors are released, BLE stops, buffered data is
     * flushed to disk, instance is cleared, and only then are location updates and pending tasks
     * removed and the executor shut down.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Releasing also broadcasts FENRARA_SCREEN_ON with on=false.
        setWakeLock(false);

        if (sensorManager != null) sensorManager.unregisterListener(this);

        // Also cancels the BLE timeout task.
        stopBle();

        flushGpsBuffer();
        flushBleLog();

        // Cleared before the location updates are removed, so code that reaches the service
        // through instance stops seeing it from here on.
        instance = null;

        // Stop location updates.
        if (fusedLocationClient != null && locationListener != null) {
            fusedLocationClient.removeLocationUpdates(locationListener);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(gnssListener);
        }

        // Cancel pending tasks before shutting the executor down.
        mainHandler.removeCallbacks(stopScanTask);
        tripHandler.removeCallbacks(tripFlushTask);
        // shutdown lets already queued tasks finish but accepts no new ones.
        backgroundExecutor.shutdown();

        Log.e("FenraRaGPS", "Service destroyed by: " + android.os.Process.myPid());
        // May already be null if stopBle ran just above; in that case there is nothing left to
        // quit.
        if (bleThread != null) {
            bleThread.quitSafely();
        }
    }

    /**
     * Synchronized on the service, the same monitor getEventsJson uses. It acquires or releases
     * only when the held state has to change, but it sends the FENRARA_SCREEN_ON broadcast on
     * every call unless the PowerManager is missing, where it returns before broadcasting.
     */
    public final void setWakeLock(boolean enable) {
        synchronized (this) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            if (enable) {
                // An already held lock is kept rather than replaced, so repeated enables from
                // startTrip do not stack locks.
                if (wakeLock == null || !wakeLock.isHeld()) {
                    wakeLock = pm.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "FenraRa:TripWakeLock"
                    );
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire();
                    Log.i("FenraRaGPS", "WakeLock ON");
                }
            } else {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    wakeLock = null;
                    Log.i("FenraRaGPS", "WakeLock OFF");
                }
            }
            Intent intent = new Intent("FENRARA_SCREEN_ON");
            intent.putExtra("on", enable);
            sendBroadcast(intent);
        }
    }

    /**
     * Handles one fix during a trip; outside a trip it returns at once. Example: at 0.2 m/s and 3
     * m from the last saved fix the fix counts as still; after 15 such fixes still mode starts,
     * GPS drops to 10000 ms, and further points reach disk only once 60 s have passed since the
     * last timed save.
     */
    public final void recordFix(android.location.Location location, Float displaySpeedMph) {
        if (!tripActive) return;
        long now = System.currentTimeMillis();
        // Android reports speed in metres per second; the 0.3 threshold below is in the same unit.
        float speedMs = location.getSpeed();

        // Setup conditions
        boolean slowSpeed = speedMs < 0.3f;
        // With no saved fix yet, the test counts as a small move, so a slow first fix already
        // counts toward still mode.
        boolean smallMove = (lastBufferedFix == null || location.distanceTo(lastBufferedFix) < 5);
        boolean similarLocation = slowSpeed && smallMove;

        Log.d("FenraRaGPS", "bufferFix src=" + location.getProvider() + " speed=" + location.getSpeed() + "m/s slowSpeed=" + slowSpeed + " smallMove=" + smallMove + " looksStill=" + similarLocation + " stillCount=" + stillCount + " inStillMode=" + inStillMode);

        // State Machine Logic
        if (similarLocation) {
            // Counting continues while in still mode; only a moving fix resets it.
            stillCount++;
        } else {
            // A single fix that is too fast or more than 5 m away leaves still mode at once.
            stillCount = 0;
            inStillMode = false;
        }

        // Entry to Still Mode
        if (!inStillMode && stillCount >= 15) {
            // While in still mode the next call asks for 10000 ms; otherwise it asks for 1000 ms.
            // requestGpsInterval ignores repeats, so the location request is rebuilt only when the
            // mode flips.
            inStillMode = true;
            Log.d("FenraRaGPS", "Entered STILL mode");
        }

        // GPS Frequency
        requestGpsInterval(inStillMode ? 10000 : 1000);

        // Save Conditions
        boolean shouldTimeSave = (now - lastPeriodicMillis) > 60000;
        // We save if we are moving OR if a minute has passed
        boolean shouldSavePoint = !inStillMode || shouldTimeSave;

        // Build the fix record and add it to the in-memory cache
        JSONObject json = new JSONObject();
        // The record is built for every trip fix, even ones not saved to disk, so gpsCache holds
        // the full-rate track while the file holds the thinned one.
        try {
            json.put("timestamp", java.time.Instant.ofEpochMilli(now).toString());
            json.put("lat", location.getLatitude());
            json.put("lon", location.getLongitude());
            // Uses the caller's display speed when given, otherwise speed in m/s times 3.6,
            // rounded; for example 10 m/s becomes 36.
            json.put("speed", Math.round(displaySpeedMph != null ? displaySpeedMph.floatValue() : location.getSpeed() * 3.6));
            // The bearing is truncated to whole degrees, so 359.9 is stored as 359.
            json.put("heading", (int) location.getBearing());
            json.put("accuracy", (int) location.getAccuracy());
            json.put("source", "A_native");

            synchronized (gpsLock) {
                gpsCache.put(json);
                // Only the first overflow can trigger this: at 50001 entries, start is 1, and the
                // copy keeps the newest 50000 and drops the oldest.
                if (gpsCache.length() > 50000) {
                    org.json.JSONArray newArray = new org.json.JSONArray();
                    int start = gpsCache.length() - 50000;
                    for (int i = start; i < gpsCache.length(); i++) {
                        newArray.put(gpsCache.get(i));
                    }
                    gpsCache = newArray;
                }
            }
        } catch (Exception e) {
            Log.e("FenraRaGPS", "gpsCache update failed", e);
        }

        // Writing to Disk
        if (shouldSavePoint) {
            try {
                synchronized (gpsLock) {
                    // The same JSONObject is shared by gpsCache and gpsBuffer.
                    gpsBuffer.add(json);

                    // The flush happens when 50 points are queued or 10000 ms have passed since
                    // the last flush; lastFlushMillis moves forward only when a flush is
                    // attempted.
                    boolean timeToFlush = now - lastFlushMillis >= 10000;
                    if (gpsBuffer.size() >= 50 || timeToFlush) {
                        Log.d("FenraRaGPS", "Buffer Flush (" + gpsBuffer.size() + " points)");
                        flushGpsBuffer();
                        lastFlushMillis = now;
                    }
                }

                // Updated only for saved fixes, which is what makes the 5 m test measure from the
                // last point written.
                lastBufferedFix = location;
                // A moving fix that also crosses the 60 s mark advances the timer too, so still
                // mode's first timed save counts from the last minute boundary reached.
                if (shouldTimeSave) lastPeriodicMillis = now;
            } catch (Exception e) {
                Log.e("FenraRaGPS", "Buffer failed", e);
            }
        }
    }

    /**
     * Returns up to the 50 newest of at most 200 bunch entries, oldest first. An entry whose
     * fields fail to serialise is skipped rather than failing the whole array.
     */
    public final org.json.JSONArray getBunchLogJson() {
        org.json.JSONArray arr = new org.json.JSONArray();
        synchronized (bunchLog) {
            int size = bunchLog.size();
            int start = Math.max(0, size - 50);
            for (int i = start; i < size; i++) {
                CounterLogEntry e = bunchLog.get(i);
                try {
                    org.json.JSONObject o = new org.json.JSONObject();
                    o.put("mac", e.mac);
                    o.put("time", e.time);
                    o.put("bunchCount", e.bunchCount);
                    o.put("dailyCount", e.dailyCount);
                    arr.put(o);
                } catch (Exception ignored) {}
            }
        }
        return arr;
    }

    /**
     * Same windowing as getBunchLogJson: the 50 newest accepted catch pings, oldest first, with
     * per-entry failures skipped.
     */
    public final org.json.JSONArray getCatchPingJson() {
        org.json.JSONArray arr = new org.json.JSONArray();
        synchronized (catchPingLog) {
            int size = catchPingLog.size();
            int start = Math.max(0, size - 50);
            for (int i = start; i < size; i++) {
                CatchPingEntry e = catchPingLog.get(i);
                try {
                    org.json.JSONObject o = new org.json.JSONObject();
                    o.put("mac", e.mac);
                    o.put("bunchNumber", e.bunchNumber);
                    o.put("canners", e.canners);
                    o.put("markets", e.markets);
                    o.put("catchTime", e.catchTime);
                    o.put("receivedAt", e.receivedAt);
                    arr.put(o);
                } catch (Exception ignored) {}
            }
        }
        return arr;
    }

    // This function only loads the saved file into memory so the GPS service knows where it left off.
    public final void loadGpsCache() {
        // Builds a fresh array from GPS.json (file mode only, and only if its text starts with
        // "[") followed by every non-empty line of the line log, then replaces gpsCache. On an
        // exception the partly filled array still replaces the cache, so everything read before a
        // bad line survives.
        synchronized (gpsLock) {
            org.json.JSONArray newCache = new org.json.JSONArray();

            try {
                // Legacy GPS.json first (file mode only), then the line log
                if (!sqlStorageEnabled) {
                    File legacy = gpsJsonFile();

                    if (legacy.exists()) {
                        // Decoded with the platform default charset, whereas readAllLines below
                        // uses UTF-8.
                        String content = new String(Files.readAllBytes(legacy.toPath()));
                        if (content.trim().startsWith("[")) {
                            org.json.JSONArray old = new org.json.JSONArray(content);
                            for (int i = 0; i < old.length(); i++) {
                                newCache.put(old.getJSONObject(i));
                            }
                        }
                    }
                }

                File log = gpsLogFile();
                if (log.exists()) {
                    java.util.List<String> lines = Files.readAllLines(log.toPath());
                    for (String l : lines) {
                        l = l.trim();
                        if (!l.isEmpty()) {
                            newCache.put(new org.json.JSONObject(l));
                        }
                    }
                }

            } catch (Exception e) {
                Log.e("FenraRaGPS", "Cache load failed", e);
            }

            gpsCache = newCache;
            Log.d("FenraRaGPS", "Loaded GPS cache: " + gpsCache.length());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    public final File gpsLogFile() {
        // Path of the per-trip GPS line log; the folder is created as a side effect. SQL mode:
        // <files dir>/FenraRa4/profiles/<profile>/gps/<stamp>_GPS.log. File mode:
        // Documents/<baseDir>/profiles/<profile>/seasons/<season>[/trips/<stamp>]/GPS_v3.log.
        if (sqlStorageEnabled) {
            // SQL mode keeps the log under app-private storage, keyed by profile, with the stamp
            // as the file-name prefix.
            java.io.File fdir = new java.io.File(getApplicationContext().getFilesDir(), "FenraRa4/profiles/" + profile + "/gps");
            if (!fdir.exists()) fdir.mkdirs();

            return new java.io.File(fdir, tripFileStamp + "_GPS.log");
        } else {
            File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File base = new File(docs, baseDir);

            // Only include tripId when it is a real non-empty string.
            // Guards against the string "null" and empty string.
            boolean noTrip = tripFileStamp == null || tripFileStamp.isEmpty() || tripFileStamp.equals("null");
            // Example: profile "p", season "s" and an empty stamp give
            // profiles/p/seasons/s/GPS_v3.log; stamp "T1" gives
            // profiles/p/seasons/s/trips/T1/GPS_v3.log.
            File dir = new File(base, "profiles/" + profile + "/seasons/" + season + (noTrip ? "" : "/trips/" + tripFileStamp));
            if (!dir.exists()) dir.mkdirs();

            return new File(dir, "GPS_v3.log");
        }
    }

    /**
     * Unlike gpsLogFile, this always adds the trips/<stamp> segment, even when the stamp is empty
     * or "null". It creates the folder as a side effect.
     */
    public final File gpsJsonFile() {
        File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File base = new File(docs, baseDir);

        File dir = new File(base, "profiles/" + profile + "/seasons/" + season + "/trips/" + tripFileStamp);

        if (!dir.exists()) dir.mkdirs();

        return new File(dir, "GPS.json");
    }

    /**
     * Appends each buffered record as one JSON line to gpsLogFile. If the write throws, the buffer
     * is kept, so the same points are tried again on the next flush.
     */
    public final void flushGpsBuffer() {
        synchronized (gpsLock) {
            if (gpsBuffer.isEmpty()) return;

            try {
                File log = gpsLogFile();

                File dir = log.getParentFile();
                if (!dir.exists()) dir.mkdirs();
                StringBuilder batch = new StringBuilder();
                for (JSONObject fix : gpsBuffer) {
                    batch.append(fix.toString()).append("\n");
                }

                // Opened in append mode so earlier flushes are kept; try-with-resources closes the
                // writer even when the write fails.
                try (FileWriter fw = new FileWriter(log, true)) {
                    fw.write(batch.toString());
                }

                Log.d("FenraRaGPS", "Flushed " + gpsBuffer.size() + " GPS fixes (v3)");
                gpsBuffer.clear();
            } catch (Exception e) {
                Log.e("FenraRaGPS", "Flush failed", e);
            }
        }
    }

    /**
     * Appends buffered BLE lines to BLE_v3.log beside the GPS log. Once the file reaches 100 MiB
     * (104857600 bytes), later batches are dropped instead of written. On an exception the buffer
     * is kept.
     */
    public final void flushBleLog() {
        synchronized (bleLogLock) {
            if (bleLogBuffer.isEmpty()) return;

            try {
                // Going through gpsLogFile means the BLE log follows the same SQL or file-mode
                // folder choice and trip stamp.
                File gpsFile = gpsLogFile(); // reuse same folder logic
                File dir = gpsFile.getParentFile();
                File f = new File(dir, "BLE_v3.log");

                File parent = f.getParentFile();
                if (!parent.exists()) parent.mkdirs();

                if (f.exists() && f.length() >= 100 * 1024 * 1024) {
                    bleLogBuffer.clear();
                } else {

                    StringBuilder batch = new StringBuilder();
                    for (JSONObject line : bleLogBuffer) {
                        batch.append(line.toString()).append("\n");
                    }

                    try (FileWriter fw = new FileWriter(f, true)) {
                        fw.write(batch.toString());
                    }

                    bleLogBuffer.clear();
                }
            } catch (Exception e) {
                Log.e("FenraRaBLE", "BLE log flush failed", e);
            }
        }
    }

    /**
     * Returns up to the 50 newest events, oldest first. TempC is JSON null when the tag never
     * reported a temperature (NaN); the heading goes under the key "head".
     */
    public final synchronized JSONArray getEventsJson() {
        JSONArray arr = new JSONArray();

        synchronized (eventLog) {
            int size = eventLog.size();
            int start = Math.max(0, size - 50);

            for (int i = start; i < size; i++) {
                BleEventRecord e = eventLog.get(i);

                JSONObject o = new JSONObject();
                try {
                    o.put("type", e.type);
                    o.put("id", e.id);
                    o.put("time", e.time);
                    o.put("lat", e.lat);
                    o.put("lon", e.lon);
                    o.put("head", e.heading);
                    o.put("rssi", e.rssi);
                    o.put("battery", e.battery);
                    if (!Double.isNaN(e.tempC)) o.put("TempC", e.tempC);
                    else o.put("TempC", JSONObject.NULL);
                    arr.put(o);
                } catch (Exception ignored) {}
            }
        }
        return arr;
    }

    // ── BLE SERVICE DATA ─────────────────────────────────────────────────────────
    // Frames of at least 15 bytes:
    // Bytes 0-1: battery voltage in millivolts (big-endian), mapped to a percentage
    // Byte 2:    frame type (1 = counter, 2 = catch ping)
    // Counter frame: byte 3 event id (0 = heartbeat), bytes 4-5 bunch count,
    //                bytes 6-7 daily count (both big-endian, at most 2000)
    // Catch ping frame: bytes 3-4 bunchNumber, 5 canners, 6 markets,
    //                   7-10 catch time (unix seconds), 11-14 receiverId
    // Other frames: the last three bytes are [signed whole degrees][hundredths][extra];
    //               all three zero means no temperature reading.
    // ─────────────────────────────────────────────────────────────────────────────
    public final void processServiceData(String mac, String name, int rssi, ScanRecord record) {
        // A null service-data map ends processing. Each UUID entry is handled on its own, so one
        // advertisement can update the same tag more than once.
        Map<ParcelUuid, byte[]> serviceData = record.getServiceData();
        if (serviceData == null) return;

        for (Map.Entry<ParcelUuid, byte[]> entry : serviceData.entrySet()) {
            byte[] value = entry.getValue();
            // Frames shorter than 15 bytes are skipped, which keeps every fixed index below, up to
            // 14, in range.
            if (value == null || value.length < 15) continue;

            // Battery percentage by linear interpolation between voltage steps
            double voltage = (((value[0] & 0xff) << 8) | (value[1] & 0xff)) / 1000.0;
            double[] voltageSteps = {2.7, 2.75, 2.8, 2.85, 2.9, 2.95, 3.0, 3.2};
            int[] percentSteps = {5, 20, 40, 60, 75, 90, 100, 110};
            // The ends clamp: at or below 2.7 V the result is 5%, and at or above 3.2 V it is
            // 110%.
            int battery = 0;
            if (voltage <= voltageSteps[0]) {
                battery = percentSteps[0];
            } else if (voltage >= voltageSteps[7]) {
                battery = percentSteps[7];
            } else {
                for (int step = 0; step < 7; step++) {
                    double low = voltageSteps[step];
                    double high = voltageSteps[step + 1];
                    if (voltage >= low && voltage <= high) {
                        int lowPercent = percentSteps[step];
                        // Example: 2.925 V lies halfway between 2.9 and 2.95, so the result is 0.5
                        // × (90 − 75) + 75 = 82.5, truncated to 82.
                        battery = (int) ((voltage - low) / (high - low) * (percentSteps[step + 1] - lowPercent) + lowPercent);
                        break;
                    }
                }
            }

            int frameType = value[2] & 0xff;
            if (frameType == 2) {
                // With receiving switched off, catch ping frames are dropped before parsing and
                // leave no trace in catchPingLog or bleDevices.
                if (!catchPingReceive) {
                    Log.w("FenraRa", "[CatchPingRX] mac=" + mac + " dropped - catch_ping_receive is off");
                    continue;
                }
                int bunchNumber = ((value[3] & 0xff) << 8) | (value[4] & 0xff);
                int canners = value[5] & 0xff;
                int markets = value[6] & 0xff;
                // Four big-endian bytes of Unix seconds, converted to milliseconds. The long cast
                // on the top byte keeps a value of 0x80 or more from sign-extending when shifted
                // left by 24.
                long catchTime = (((long) (value[7] & 0xff) << 24) | ((value[8] & 0xff) << 16)
                        | ((value[9] & 0xff) << 8) | (value[10] & 0xff)) * 1000L;
                // Assembled as a signed int, the same type as the configured receiverId, so the
                // comparison below matches bit for bit.
                int frameReceiverId = ((value[11] & 0xff) << 24) | ((value[12] & 0xff) << 16)
                        | ((value[13] & 0xff) << 8) | (value[14] & 0xff);

                // A zero binding accepts every frame and only logs a warning; a non-zero binding
                // drops frames addressed elsewhere and records the mismatch in the debug log.
                if (receiverId == 0) {
                    Log.w("FenraRa", "[CatchPingRX] mac=" + mac
                            + " no receiverId configured yet - accepting unfiltered: bunch=" + bunchNumber);
                } else if (frameReceiverId != receiverId) {
                    Log.w("FenraRa", "[CatchPingRX] mac=" + mac + " dropped - receiverId " + frameReceiverId
                            + " does not match configured " + receiverId);
                    try {
                        JSONObject o = new JSONObject();
                        o.put("status", "dropped-mismatch");
                        o.put("mac", mac);
                        o.put("bunchNumber", bunchNumber);
                        o.put("receiverId", frameReceiverId);
                        o.put("configuredReceiverId", receiverId);
                        appendLog("catchPingReceive", o);
                    } catch (Exception ignored) {}
                    continue;
                }

                // Skip a repeat of the last accepted frame
                synchronized (catchPingLog) {
                    // Only the newest entry is compared, so a repeat of an older frame arriving
                    // after a different one is accepted again.
                    CatchPingEntry last = catchPingLog.isEmpty() ? null : catchPingLog.get(catchPingLog.size() - 1);
                    if (last != null && last.mac.equals(mac) && last.bunchNumber == bunchNumber && last.catchTime == catchTime) {
                        continue;
                    }
                }

                CatchPingEntry ping = new CatchPingEntry();
                ping.mac = mac;
                ping.bunchNumber = bunchNumber;
                ping.canners = canners;
                ping.markets = markets;
                ping.catchTime = catchTime;
                ping.receivedAt = System.currentTimeMillis();
                synchronized (catchPingLog) {
                    catchPingLog.add(ping);
                    // The list is capped at 200, with the oldest removed first.
                    while (catchPingLog.size() > 200) {
                        catchPingLog.remove(0);
                    }
                }
                Log.i("FenraRa", "[CatchPingRX] mac=" + mac + " bunch=" + bunchNumber + " canners=" + canners
                        + " markets=" + markets + " t=" + ping.receivedAt);
                try {
                    JSONObject o = new JSONObject();
                    o.put("status", "accepted");
                    o.put("mac", mac);
                    o.put("bunchNumber", bunchNumber);
                    o.put("canners", canners);
                    o.put("markets", markets);
                    appendLog("catchPingReceive", o);
                } catch (Exception ignored) {}
                // Catch ping frames end here and never create or update a tag in bleDevices.
                continue;
            }

            // These sentinels mean "no value". frameType is forced to −1 below for anything that
            // is not a valid counter frame, so only counter frames change the tag's counter
            // fields.
            float temperature = Float.NaN;
            int eventId = -1;
            int bunchCount = -1;
            int dailyCount = -1;
            boolean counterFrame = false;
            if (frameType == 1) {
                // A frame is treated as a counter frame only when both counts are at most 2000. A
                // type-1 frame with bunch 2001 falls through to temperature parsing instead.
                int bunch = ((value[4] & 0xff) << 8) | (value[5] & 0xff);
                if (bunch <= 2000) {
                    int daily = ((value[6] & 0xff) << 8) | (value[7] & 0xff);
                    if (daily <= 2000) {
                        bunchCount = bunch;
                        dailyCount = daily;
                        // Event id 0 marks a heartbeat; only ids above 0 update bunchCount and can
                        // create a bunch log entry below.
                        eventId = value[3] & 0xff;
                        Log.i("FenraRa", "[CounterRX] " + (eventId == 0 ? "heartbeat" : "EVENT")
                                + " mac=" + mac + " eventId=" + eventId + " bunch=" + bunchCount
                                + " daily=" + dailyCount + " t=" + System.currentTimeMillis());
                        counterFrame = true;
                    }
                }
            }
            // The three trailing bytes form the temperature. Example: whole 0xFD (−3 as a signed
            // byte) and hundredths 50 give 0.5 + (−3) = −2.5. Three zero bytes leave the
            // temperature as NaN.
            if (!counterFrame) {
                byte whole = value[value.length - 3];
                int hundredths = value[value.length - 2] & 0xff;
                int extra = value[value.length - 1] & 0xff;
                if (whole != 0 || hundredths != 0 || extra != 0) {
                    temperature = hundredths / 100.0F + whole;
                }
                frameType = -1;
            }

            long now = System.currentTimeMillis();
            // A sighting counts as an arrival when the tag is new or was marked departed. A tag
            // that is already present only has its fields refreshed.
            LiveTag tag = bleDevices.get(mac);
            boolean arrived;
            if (tag != null && !tag.departed) {
                arrived = false;
            } else {
                if (tag == null) {
                    tag = new LiveTag();
                    tag.battery = -1;
                    tag.tempC = Double.NaN;
                    tag.frameType = -1;
                    tag.eventId = -1;
                    tag.bunchCount = -1;
                    tag.dailyCount = -1;
                    tag.lastEventId = -1;
                    tag.savedBunchCount = -1;
                    tag.departed = false;
                    tag.mac = mac;
                    tag.name = name;
                    // Bunch counts held in bunchCounts seed only newly created tags.
                    Integer saved = bunchCounts.get(mac);
                    if (saved != null) {
                        tag.savedBunchCount = saved;
                    }
                    bleDevices.put(mac, tag);
                }
                arrived = true;
            }
            // Cleared on every sighting, so a departed tag returns as present with the arrival
            // recorded above.
            tag.departed = false;
            tag.lastSeen = now;
            tag.rssi = rssi;
            if (battery >= 0) {
                tag.battery = battery;
            }
            if (!Float.isNaN(temperature)) {
                tag.tempC = temperature;
            }
            if (frameType >= 0) {
                tag.frameType = frameType;
                tag.dailyCount = dailyCount;
                tag.eventId = eventId;
                // Heartbeats (id 0) neither update bunchCount nor reset lastEventId. The same
                // event id seen again after a heartbeat is therefore not logged twice.
                if (eventId > 0) {
                    tag.bunchCount = bunchCount;
                    if (eventId != tag.lastEventId) {
                        tag.lastEventId = eventId;
                        CounterLogEntry logged = new CounterLogEntry();
                        logged.mac = mac;
                        logged.time = System.currentTimeMillis();
                        logged.bunchCount = bunchCount;
                        logged.dailyCount = dailyCount;
                        synchronized (bunchLog) {
                            bunchLog.add(logged);
                            // The bunch log is capped at 200 entries, with the oldest removed
                            // first.
                            while (bunchLog.size() > 200) {
                                bunchLog.remove(0);
                            }
                        }
                        Log.i("FenraRa", "[BunchLogged] mac=" + mac + " bunch=" + bunchCount + " daily=" + dailyCount
                                + " t=" + logged.time);
                    }
                }
                Log.i("FenraRa", "[CounterStore] mac=" + mac + " eventId=" + eventId + " bunch=" + bunchCount
                        + " daily=" + dailyCount + " t=" + System.currentTimeMillis());
            }
            tag.seenCount++;

            // Position: recentLocation if set, else the newer of lastGpsLocation and lastKnownFix
            Location fix = recentLocation;
            // recentLocation wins whenever it is set; otherwise the newer of lastGpsLocation and
            // lastKnownFix by fix time is used.
            if (fix == null) {
                fix = lastGpsLocation;
                Location known = lastKnownFix;
                if (known != null && (fix == null || known.getTime() > fix.getTime())) {
                    fix = lastKnownFix;
                }
            }
            if (fix != null) {
                tag.lat = fix.getLatitude();
                tag.lon = fix.getLongitude();
                tag.heading = (int) fix.getBearing();
            } else {
                // Without any fix the tag gets 0,0. logBleEvent treats a zero latitude or
                // longitude as having no position.
                tag.lat = 0.0;
                tag.lon = 0.0;
                tag.heading = 0;
            }

            // ARRIVE events are recorded only during a trip; outside one the tag map still updates
            // silently.
            if (arrived && tripActive) {
                logBleEvent("ARRIVE", tag);
            }
        }
    }

    /**
     * Each byte is written as two uppercase hex digits; for example {0x0A, (byte) 0xFF} gives
     * "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * Maps each service UUID string to its hex payload. A null record or map yields an empty
     * object, and a failure partway keeps the entries added so far.
     */
    public static JSONObject serviceDataToJson(android.bluetooth.le.ScanRecord sr) {
        JSONObject json = new JSONObject();
        if (sr == null) return json;

        Map<android.os.ParcelUuid, byte[]> serviceData = sr.getServiceData();

        if (serviceData == null) return json;

        try {
            for (Map.Entry<android.os.ParcelUuid, byte[]> entry : serviceData.entrySet()) {
                json.put(entry.getKey().toString(), FenraRaService.bytesToHex(entry.getValue()));
            }
        } catch (Exception ignored) {
        }

        return json;
    }

    /**
     * Does nothing unless bleDebugLog is on; a null detail is left out of the entry.
     */
    public final void logLifecycle(String what, String detail) {
        if (!bleDebugLog) return;

        try {
            JSONObject o = new JSONObject();
            o.put("what", what);
            if (detail != null) o.put("detail", detail);

            appendLog("lifecycle", o);
        } catch (Exception ignored) {}
    }

    /**
     * The event always enters eventLog; the BLE_v3.log line is added only with bleDebugLog on.
     * Coordinates are copied only when both latitude and longitude are non-zero, so a fix with
     * either value exactly 0 is stored as 0,0 with heading 0.
     */
    public final void logBleEvent(String type, LiveTag t) {
        android.util.Log.w("FenraRaBLE", "logBleEvent] event seen");
        long now = System.currentTimeMillis();
        BleEventRecord r = new BleEventRecord();
        r.type = type;
        r.id = t.mac;
        r.time = now;
        r.rssi = t.rssi;
        r.battery = t.battery;
        r.tempC = t.tempC;

        if (t.lat != 0.0 && t.lon != 0.0) {
            r.lat = t.lat;
            r.lon = t.lon;
            r.heading = t.heading;
        } else {
            r.lat = 0.0;
            r.lon = 0.0;
            r.heading = 0;
        }

        synchronized (eventLog) {
            eventLog.add(r);
            // The event log is capped at 200 entries, with the oldest removed first.
            while (eventLog.size() > 200) {
                eventLog.remove(0);
            }
        }

        // BLE_v3.log

        if (bleDebugLog) {
            try {
                JSONObject o = new JSONObject();
                o.put("mac", t.mac);
                o.put("type", type);
                o.put("rssi", t.rssi);
                o.put("battery", t.battery);

                appendLog("event", o);
            } catch (Exception ignored) {}
        }
        android.util.Log.i("FenraRaBLE", "EVENT " + type + " " + t.mac);
    }

    /**
     * Can be called repeatedly. It clears bleRunning, cancels both BLE tasks, stops the scan if
     * one was set up, and quits the BLE thread; bleScanner and scanCallback are kept for the next
     * startBle to replace.
     */
    public final void stopBle() {
        bleRunning = false;
        mainHandler.removeCallbacks(stopScanTask);
        bleScanTimeoutHandler.removeCallbacks(bleScanTimeoutTask);

        if (bleScanner != null && scanCallback != null) {
            try {
                bleScanner.stopScan(scanCallback);
            } catch (Exception ignored) {}
        }

        if (bleThread != null) {
            bleThread.quitSafely();
            bleThread = null;
            bleHandler = null;
        }

        Log.i("FenraRaBLE", "BLE stopped");
        logLifecycle("stopBle", null);
    }

    /**
     * Tags the entry with its kind and a millisecond timestamp, and does nothing unless
     * bleDebugLog is on. Reaching 50 buffered entries triggers a flush while bleLogLock is held.
     */
    public final void appendLog(String type, JSONObject o) {
        if (!bleDebugLog) return;

        try {
            o.put("kind", type);
            o.put("ts", System.currentTimeMillis());
        } catch (Exception ignored) {}

        synchronized (bleLogLock) {
            bleLogBuffer.add(o);

            if (bleLogBuffer.size() >= 50) {
                flushBleLog();
            }
        }
    }

    /**
     * Each check returns early and leaves bleRunning false, so a later call, for example from the
     * next SET_TRIP_STATE, can try again.
     */
    public final void startBle() {
        if (!bleEnabled) {
            Log.w("FenraRaBLE", "BLE Not turned on");
            return;
        }

        if (bleRunning) return;

        if (!hasBlePermission()) {
            Log.w("FenraRaBLE", "No BLE permission - skip start");
            return;
        }

        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Log.w("FenraRaBLE", "Bluetooth disabled");
            return;
        }

        bleScanner = adapter.getBluetoothLeScanner();
        if (bleScanner == null) {
            Log.w("FenraRaBLE", "No BLE scanner");
            return;
        }

        // A live thread from an earlier start is reused; stopBle sets it to null, so the next
        // start creates a new one.
        if (bleThread == null || !bleThread.isAlive()) {
            bleThread = new HandlerThread("FenraRaBLE");
            bleThread.start();
            bleHandler = new Handler(bleThread.getLooper());
            Log.d("FenraRaBLE", "BLE TREAD STARTED");
        }
        else {
            Log.d("FenraRaBLE", "BLE TREAD NOT STARTED");
        }

        Log.i("FenraRaBLE", "Starting production BLE scan");

        // A fresh callback is created each time; stopBle stops the scan with whichever callback
        // was created last.
        scanCallback = new BleScanCallback(this);
        scanFilters = new ArrayList<>();

        scanFilters.add(new android.bluetooth.le.ScanFilter.Builder()
                .setManufacturerData(1285, new byte[]{})   // manufacturer id 0x0505
                .build());

        scanFilters.add(new android.bluetooth.le.ScanFilter.Builder()
                .setManufacturerData(0x004C, new byte[]{})  // Apple
                .build());

        scanFilters.add(new android.bluetooth.le.ScanFilter.Builder()
                .setServiceUuid(android.os.ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB")) // eddystone
                .build());

        scanFilters.add(new android.bluetooth.le.ScanFilter.Builder()
                .setServiceUuid(android.os.ParcelUuid.fromString("8E784AAD-84CD-44EB-A1C1-A480944EC222"))
                .build());

        scanFilters.add(new android.bluetooth.le.ScanFilter.Builder()
                .setServiceData(android.os.ParcelUuid.fromString("00004C4B-0000-1000-8000-00805F9B34FB"), new byte[]{})
                .build());

        // A filter with no criteria matches any advertisement, so the scan is not limited to the
        // filters above.
        scanFilters.add(new android.bluetooth.le.ScanFilter.Builder().build());

        scanSettings = new android.bluetooth.le.ScanSettings.Builder()
                .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        try {
            bleScanner.startScan(scanFilters, scanSettings, scanCallback);

            // Set only after startScan returns; if it throws, bleRunning stays false and
            // stopScanTask is not posted.
            bleRunning = true;

            mainHandler.post(stopScanTask);
            Log.i("FenraRaBLE", "BLE running");
            logLifecycle("startBle", "ok");
        } catch (Exception e) {
            Log.e("FenraRaBLE", "Start failed", e);
            logLifecycle("startBle", "failed: " + e);
        }
        // The timeout is rescheduled even when startScan threw, replacing any earlier pending
        // copy.
        bleScanTimeoutHandler.removeCallbacks(bleScanTimeoutTask);
        bleScanTimeoutHandler.postDelayed(bleScanTimeoutTask, 60000);
    }

    /**
     * Android 12 (S) and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier versions
     * gate scanning on fine location. Any exception counts as not granted.
     */
    public final boolean hasBlePermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                        == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                                == PackageManager.PERMISSION_GRANTED;
            } else {
                return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception e) {
            Log.e("BLE", "Permission check failed", e);
            return false;
        }
    }

    /**
     * Only the exact stored string "true" enables SQL storage. A missing row, any other value or a
     * database error all give false. The helper and cursor are closed by try-with-resources.
     */
    public final boolean readSqliteFlag() {
        try (android.database.sqlite.SQLiteOpenHelper helper = new AppDatabaseHelper(getApplicationContext())) {
            try (android.database.Cursor cursor = helper.getReadableDatabase().query(
                    "app_settings",
                    new String[]{"value"},
                    "key = ?",
                    new String[]{"sqlite_storage_enabled"},
                    null, null, null
            )) {
                if (cursor.moveToFirst()) {
                    return "true".equals(cursor.getString(0));
                }
                return false;
            }
        } catch (Exception e) {
            Log.e("FenraRaGPS", "readSqliteStorageEnabledFlag failed", e);
            return false;
        }
    }

    /**
     * setWakeLock runs before the tripRunning check, so calling this again during a trip still
     * re-broadcasts the screen flag while changing nothing else.
     */
    public final void startTrip() {
        setWakeLock(true);
        if (tripRunning) return;

        PowerManager pm =
                (PowerManager) getSystemService(Context.POWER_SERVICE);

        // When the app is not exempt from battery optimisation, the system dialog is opened on
        // each trip start.
        boolean ignoring = pm.isIgnoringBatteryOptimizations(getPackageName());

        if (!ignoring) {
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    android.net.Uri.parse("package:" + getPackageName())
            );
            // Required when starting an activity from a service context
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }

        Log.d("FenraRaGPS", "Trip START");

        // Both flags are set before loading the cache and starting GPS, so fixes arriving from
        // here on pass recordFix's tripActive check.
        tripRunning = true;
        tripActive = true;

        synchronized (gpsLock) {
            // loadGpsCache replaces this empty array anyway. Resetting it first means a failure
            // before that replacement leaves an empty cache rather than the previous trip's
            // points.
            gpsCache = new org.json.JSONArray();
            try {
                loadGpsCache();
            } catch (Exception e) {
                Log.e("FenraRaGPS", "LOAD CACHE CRASH", e);

            }
        }

        // Only the event log is reset per trip; bunchLog and catchPingLog carry over.
        synchronized (eventLog) { eventLog.clear(); }

        Intent i = new Intent(this, MainActivity.class);

        i.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // FLAG_IMMUTABLE is needed because Android 12 and later require every PendingIntent to
        // declare its mutability.
        PendingIntent pi = PendingIntent.getActivity(
                this,
                0,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder b =
                new NotificationCompat.Builder(this, "fenrara_main_service");

        b.setContentTitle("FenraRa Active");
        b.setContentText("Recording trip");

        b.setSmallIcon(com.fenrara.app.R.drawable.ic_stat_name);

        b.setContentIntent(pi);

        // ongoing: makes it persistent
        b.setOngoing(true);

        b.setAutoCancel(false); // not auto-cancelled

        Notification n = b.build();

        if (n != null) {
            // Notification id 1 ties the service to this notification. If startForeground throws,
            // the trip continues without foreground status.
            try {
                if (hasBlePermission()) {
                    Log.d("FenraRaGPS", "Foreground startedA");
                    startForeground(1, n);
                } else {
                    Log.d("FenraRaGPS", "Foreground startedB");
                    startForeground(1, n);
                }
                Log.d("FenraRaGPS", "Foreground started");
            } catch (Exception e) {
                // Android blocked foreground, fallback to background mode
                Log.w("FenraRaGPS", "Foreground denied, running background", e);
            }
        } else {
            Log.w("FenraRaGPS", "No notification \u2192 background mode");
        }

        int permission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // Trips start at 1000 ms; recordFix later switches between 1000 and 10000 ms.
            requestGpsInterval(1000);
        }

        if (bleEnabled && hasBlePermission()) {
            startBle();
        }

        getSharedPreferences("fenrara", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("tripActive", true)
                .apply();
        tripHandler.removeCallbacks(tripFlushTask);
        // 300 × 1000 = 300000 ms, so tripFlushTask first runs five minutes after the trip starts.
        tripHandler.postDelayed(tripFlushTask, 300 * 1000);
    }

    /**
     * Returns at once unless a trip is running. The order matters: buffered points are flushed
     * before the log is read for GPS.json, and the line log is renamed only after GPS.json is
     * written.
     */
    public final void endTrip() {
        if (!tripRunning) return;

        setWakeLock(false);

        Log.d("FenraRaGPS", "Trip END");

        // ALWAYS flush remaining points
        flushGpsBuffer();

        // Build final GPS.json from GPS_v3.log
        Log.d("FenraRaGPS", "finalizeGpsLog_v3");

        // Finalize GPS JSON
        if (sqlStorageEnabled) {
            Log.d("FenraRaGPS", "finalizeGpsLog_v3 skipped - SQL mode");
        } else {
            synchronized (gpsLock) {
                try {
                    // GPS.json is written next to GPS_v3.log in the trip folder.
                    File tripDir = gpsJsonFile().getParentFile();

                    // The log is looked up beside GPS.json, in the folder gpsJsonFile returns, and
                    // not through gpsLogFile.
                    File log = new File(tripDir, "GPS_v3.log");

                    if (log.exists()) {
                        org.json.JSONArray out = new org.json.JSONArray();
                        java.util.List<String> lines = java.nio.file.Files.readAllLines(log.toPath());

                        for (String line : lines) {
                            line = line.trim();
                            // Blank lines are skipped, and lines that fail to parse are dropped
                            // one by one without aborting the build.
                            if (line.isEmpty()) continue;
                            try {
                                out.put(new org.json.JSONObject(line));
                            } catch (Exception ignored) {
                            }
                        }

                        File gpsJson = new File(tripDir, "GPS.json");
                        // false overwrites any earlier GPS.json rather than appending to it.
                        try (java.io.FileWriter fw = new java.io.FileWriter(gpsJson, false)) {
                            fw.write(out.toString());
                        }

                        Log.d("FenraRaGPS", "Final GPS.json built: " + out.length());

                        File bak = new File(tripDir, "GPS_v3.bak");
                        // Renaming the line log means a later loadGpsCache for the same trip
                        // folder finds only GPS.json and does not load the same points twice.
                        log.renameTo(bak);
                    }

                } catch (Exception e) {
                    Log.e("FenraRaGPS", "Finalize failed", e);
                }
            }
        }


        flushBleLog();

        tripHandler.removeCallbacks(tripFlushTask);
        // Run the profile task in the background and queue the backup worker.
        String profileId = profile;
        // The profile id is captured before any field changes and passed to the task, which runs
        // on the single background thread.
        backgroundExecutor.execute(new ProfileSyncTask(this, profileId));

        android.content.Context appCtx = getApplicationContext();
        java.util.Map<String, Object> inData = new java.util.HashMap<>();
        if (profileId != null) inData.put("profileId", profileId);

        WorkManager scheduler = WorkManager.getInstance(appCtx);
        OneTimeWorkRequest.Builder backupRequest = new OneTimeWorkRequest.Builder(FenraRaBackupWorker.class);
        Data inputData = new Data.Builder().putAll(inData).build();
        backupRequest.setInputData(inputData);
        // The backup work is handed to WorkManager with the same profile id as input, so it is
        // queued independently of this service's lifetime.
        scheduler.enqueue(backupRequest.build());
        // Remove foreground notification

        try {
            stopForeground(true);
        } catch (Exception ignored) {
        }

        // The trip flags are cleared only after finalization, so fixes arriving meanwhile are
        // still recorded.
        tripActive = false;
        tripRunning = false;

        int permission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // After a trip, GPS continues at 2000 ms when permission allows.
            requestGpsInterval(2000);
        }

        getSharedPreferences("fenrara", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("tripActive", false)
                .apply();
    }

    /**
     * Converts each rotation vector event into a compass heading, applies the calibration offset,
     * and blends it with the GPS course by speed. The result is stored in compassHeading and
     * smoothedHeading for other threads to read.
     */
    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;

        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

        // Remap to be valid regardless of device orientation (portrait/landscape),
        // using the default display rotation. Guarded so a display query failure
        // can't crash the sensor callback; 0 (natural orientation) is the fallback.
        float[] remapped = new float[9];
        int rotation;
        try {
            android.view.WindowManager wm = (android.view.WindowManager) getSystemService(Context.WINDOW_SERVICE);
            rotation = (wm != null) ? wm.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        } catch (Exception e) {
            rotation = Surface.ROTATION_0;
        }

        int axisX, axisY;
        switch (rotation) {
            case Surface.ROTATION_90:
                axisX = SensorManager.AXIS_Y;
                axisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                axisX = SensorManager.AXIS_MINUS_Y;
                axisY = SensorManager.AXIS_X;
                break;
            default:
                axisX = SensorManager.AXIS_X;
                axisY = SensorManager.AXIS_Y;
                break;
        }

        // The remap makes the azimuth refer to the top of the screen as displayed; for example, at
        // ROTATION_90 the device's Y axis becomes the X axis.
        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remapped);

        float[] orientation = new float[3];
        SensorManager.getOrientation(remapped, orientation);
        float azimuthDeg = (float) Math.toDegrees(orientation[0]);
        // getOrientation returns the azimuth in −180..180; adding 360 and taking the remainder
        // maps, for example, −90 to 270.
        compassHeading = (azimuthDeg + 360f) % 360f;
        // Example: a compass reading of 355 with an offset of 10 gives (355 + 10 + 360) % 360 = 5.
        float headingDeg = (compassHeading + headingOffsetDeg + 360f) % 360f;

        Location gps = lastGpsLocation;
        // Without any GPS fix, the offset-corrected compass heading is used unblended.
        if (gps != null) {
            // Speed ramp: the GPS course weight is 0 at or below 0.6 m/s
            // (compass only) and 1 from 2.5 m/s up (GPS course only),
            // rising linearly in between.
            float speedWeight = Math.max(0f, Math.min(1f, (gps.getSpeed() - 0.6f) / 1.9f));
            // Circular blend: a naive (1-w)*a + w*b breaks across the
            // 0/360 boundary (e.g. 350° and 10° would average to 180°).
            double compassRad = Math.toRadians(headingDeg);
            double courseRad = Math.toRadians(gps.getBearing());
            // Example: at 1.55 m/s the weight is (1.55 − 0.6) / 1.9 = 0.5. With a compass of 350°
            // and a course of 10°, x is 0.5·sin350° + 0.5·sin10° = 0 and y is about 0.985, so the
            // blend gives 0°, not 180°.
            double x = (1f - speedWeight) * Math.sin(compassRad) + speedWeight * Math.sin(courseRad);
            double y = (1f - speedWeight) * Math.cos(compassRad) + speedWeight * Math.cos(courseRad);
            // atan2 returns −180..180; the same +360 and remainder step maps it to 0..360.
            headingDeg = (float) ((Math.toDegrees(Math.atan2(x, y)) + 360.0) % 360.0);
        }
        smoothedHeading = headingDeg;

    }

    /**
     * Required by SensorEventListener; accuracy changes are not used.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Replaces the fused request with one at the given interval; a repeat of the current interval
     * returns early. gpsIntervalMillis is stored before the request, so if the request throws, a
     * retry with the same interval also returns early.
     */
    public final void requestGpsInterval(long intervalMillis) {

        if (gpsIntervalMillis == intervalMillis) return;

        gpsIntervalMillis = intervalMillis;

        LocationRequest request = new LocationRequest.Builder(
                        Priority.PRIORITY_HIGH_ACCURACY,
                        intervalMillis
                ).setMinUpdateIntervalMillis(intervalMillis)
                .setMaxUpdateDelayMillis(0)
                .build();

        try {
            // Removing the listener first keeps only one request active for it, at the new
            // interval.
            fusedLocationClient.removeLocationUpdates(locationListener);

            fusedLocationClient.requestLocationUpdates(
                    request,
                    locationListener,
                    Looper.getMainLooper()
            );

            Log.d("FenraRaGPS", "GPS interval = " + intervalMillis + "ms");
        } catch (SecurityException e) {
            Log.e("FenraRaGPS", "No location permission", e);
        }
    }
    /**
     * Registers the GNSS listener with the raw GPS provider at 1000 ms and no minimum distance. On
     * a SecurityException the flag stays false, so a later call retries.
     */
    public final void registerGnssTime() {

        if (gnssTimeRegistered) return;

        if (locationManager != null) {
            try {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        1000,   // interval
                        0,
                        gnssListener,
                        Looper.getMainLooper()
                );

                gnssTimeRegistered = true;
                Log.d("FenraRaGPS", "GNSS time listener registered");

            } catch (SecurityException e) {
                Log.w("FenraRaGPS", "No permission for GNSS time listener", e);
            }
        }
    }

    // Advertises a catch ping frame for two seconds and returns a status string
    // describing how far the request got.
    public final String sendCatchPing(int bunchNumber, int canners, int markets, long catchTimeMillis, int receiverId) {
        // Below Android 12 (S) advertising needs no runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
            // Each precondition failure returns its own status string and logs it through
            // logCatchPingSend.
            Log.w("FenraRa", "sendCatchPing: no BLUETOOTH_ADVERTISE permission");
            logCatchPingSend("no-permission", bunchNumber, canners, markets, receiverId);
            return "no-permission";
        }

        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Log.w("FenraRa", "sendCatchPing: Bluetooth disabled");
            logCatchPingSend("bluetooth-disabled", bunchNumber, canners, markets, receiverId);
            return "bluetooth-disabled";
        }

        if (!adapter.isMultipleAdvertisementSupported()) {
            Log.w("FenraRa", "sendCatchPing: BLE advertising not supported on this device");
            logCatchPingSend("advertising-unsupported", bunchNumber, canners, markets, receiverId);
            return "advertising-unsupported";
        }

        // The advertiser is cached in a field after first use, so later pings skip the lookup.
        if (bleAdvertiser == null) bleAdvertiser = adapter.getBluetoothLeAdvertiser();
        if (bleAdvertiser == null) {
            Log.w("FenraRa", "sendCatchPing: no BLE advertiser available");
            logCatchPingSend("no-advertiser", bunchNumber, canners, markets, receiverId);
            return "no-advertiser";
        }

        // Frame: [0x00 0x00][frameType 0x02][bunch x2][canners][markets][time x4][receiverId x4],
        // all big-endian.
        long seconds = catchTimeMillis / 1000L;
        // 15 bytes, the minimum processServiceData accepts. Example: bunch 300 is sent as 0x01
        // 0x2C. Canners and markets are masked to one byte each, so 256 is sent as 0. The two
        // leading zero bytes read as 0 mV on the receiving side, which its battery mapping turns
        // into 5%.
        byte[] frame = new byte[] {
                0x00, 0x00,
                0x02,                                // 2: frameType = catchPing
                (byte) ((bunchNumber >> 8) & 0xFF),
                (byte) (bunchNumber & 0xFF),
                (byte) (canners & 0xFF),
                (byte) (markets & 0xFF),
                (byte) ((seconds >> 24) & 0xFF),
                (byte) ((seconds >> 16) & 0xFF),
                (byte) ((seconds >> 8) & 0xFF),
                (byte) (seconds & 0xFF),
                (byte) ((receiverId >> 24) & 0xFF),
                (byte) ((receiverId >> 16) & 0xFF),
                (byte) ((receiverId >> 8) & 0xFF),
                (byte) (receiverId & 0xFF),
        };

        // Non-connectable and at high power and low latency, suited to a short broadcast burst.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        // The main packet carries no payload. The frame rides in the scan response under the same
        // service-data UUID that one of startBle's scan filters matches.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .build();
        AdvertiseData scanResponse = new AdvertiseData.Builder()
                .addServiceData(ParcelUuid.fromString("00004C4B-0000-1000-8000-00805F9B34FB"), frame)
                .setIncludeDeviceName(false)
                .build();

        CatchPingAdvertiseCallback callback = new CatchPingAdvertiseCallback(this, bunchNumber, canners, markets, receiverId);
        bleAdvertiser.startAdvertising(settings, data, scanResponse, callback);

        // Stop advertising after two seconds.
        AdvertiseStopTask stopTask = new AdvertiseStopTask(this, callback, bunchNumber);
        // The stop task is posted for 2000 ms later. The method returns before the advertiser
        // callback reports, so success here means only that the start was requested.
        mainHandler.postDelayed(stopTask, 2000);

        logCatchPingSend("advertising-start-requested", bunchNumber, canners, markets, receiverId);
        return "advertising-start-requested";
    }

    /**
     * Goes through appendLog, so send outcomes are recorded only while bleDebugLog is on, and a
     * JSON failure is ignored.
     */
    public final void logCatchPingSend(String status, int bunchNumber, int canners, int markets, int receiverId) {
        try {
            JSONObject o = new JSONObject();
            o.put("status", status);
            o.put("bunchNumber", bunchNumber);
            o.put("canners", canners);
            o.put("markets", markets);
            o.put("receiverId", receiverId);
            appendLog("catchPingSend", o);
        } catch (Exception ignored) {}
    }
}
