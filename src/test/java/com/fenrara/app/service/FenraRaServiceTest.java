/*
 * Robolectric tests that drive the FenraRaService Capacitor plugin through BridgeTestSupport and
 * check what the service does. They cover trip recording of fused GPS fixes to GPS.json or an
 * SQL-mode log, still-mode throttling, the choice between compass and GPS course for the heading,
 * demo locations, and device calls. Each test starts MainActivity with a synchronous test
 * WorkManager and with fine location and notification permissions granted. Fixes go straight into
 * the listener of the static FenraRaService.instance, so the service must be running, through
 * start or setTripState, before gps is called. tearDown stops it after every test.
 */
package com.fenrara.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.fenrara.app.BridgeTestSupport;
import com.fenrara.app.MainActivity;
import com.fenrara.app.R;
import com.fenrara.app.backup.FenraRaBackupWorker;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.gms.location.LocationResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.AppDatabaseHelper;

/** Issue 6: trips, GPS, compass, wake lock and the device calls of the FenraRaService plugin. */
@RunWith(RobolectricTestRunner.class)
public class FenraRaServiceTest {
    /**
     * The first %s fills active with true or false, and the second appends further state fields;
     * every test passes an empty string there. baseDir, Profile, Season and TripFileStamp together
     * give the trip folder that tripDir rebuilds.
     */
    static final String TRIP = "{state:{active:%s, Profile:'p1', Season:'2025-2026', TripFileStamp:'20250501_0600', baseDir:'FenraRa'%s}}";
    MainActivity activity;
    BridgeTestSupport device;
    Application app;

    /** The app as it starts: WorkManager, the given permissions and MainActivity with its plugins. */
    static MainActivity startApp(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        // The synchronous executor runs enqueued work on the calling thread, so no test has to
        // wait on WorkManager threads.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Permissions are granted before the activity is built, so the plugins see them from their
        // first call on.
        shadowOf(app).grantPermissions(permissions);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    PluginCall call(String method, String json) throws Exception {
        return device.call("FenraRaService", method, json);
    }

    /**
     * The call's error message is the assertion text, so a rejected call reports why it failed;
     * the resolved result is returned.
     */
    static JSObject ok(PluginCall c) {
        assertTrue(c.getErrorMessage(), c.isResolved());
        return c.getResult();
    }

    /**
     * Speed is in m/s and accuracy is fixed at 4.8 m. The current time as fix time keeps
     * lastFixAgeMs non-negative.
     */
    static Location fix(double lat, double lon, float speed, float bearing) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setAccuracy(4.8f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Play services' part: hands fixes to the callback the service registered. */
    static void gps(Location... fixes) {
        // Dereferences the static instance, so it throws if the service is not running.
        FenraRaService.instance.locationListener.onLocationResult(LocationResult.create(Arrays.asList(fixes)));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Bluetooth is not granted here; deviceCalls grants it through the requestBle permission
        // prompt.
        activity = startApp(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        device = new BridgeTestSupport(activity);
    }

    @After
    public void tearDown() throws Exception {
        // stop clears FenraRaService.instance, as the first test asserts, so no test sees the
        // service of the one before it.
        call("stop", "{}");
    }

    File tripDir() {
        // The public Documents folder plus the path made of TRIP's baseDir, profile, season and
        // file stamp.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "FenraRa/profiles/p1/seasons/2025-2026/trips/20250501_0600");
    }

    /**
     * WorkInfo carries no input data, so the profileId of each backup job tagged with the worker's
     * class name is read from WorkManager's own work database; only jobs for p1 are kept.
     */
    List<WorkInfo> backupWorks() throws Exception {
        List<WorkInfo> p1 = new ArrayList<>();
        for (WorkInfo w : WorkManager.getInstance(app).getWorkInfosByTag(FenraRaBackupWorker.class.getName()).get()) {
            if ("p1".equals(WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                    .getWorkSpec(w.getId().toString()).input.getString("profileId"))) p1.add(w);
        }
        return p1;
    }

    @Test
    public void tripInFileModeRecordsGpsAndEndsWithGpsJsonAndBackup() throws Exception {
        // ping answers without the service, while getGpsInfo is rejected until start has run.
        assertEquals("OK", ok(call("ping", "{}")).getString("status"));
        assertEquals("Service not running", call("getGpsInfo", "{}").getErrorMessage());
        ok(call("start", "{}"));
        assertNotNull(FenraRaService.instance);

        // Starting a trip puts the service in the foreground, takes a wake lock, broadcasts
        // FENRARA_SCREEN_ON with on=true and sets a 1000 ms GPS interval.
        ok(call("setTripState", String.format(TRIP, true, "")));
        FenraRaService svc = FenraRaService.instance;
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("fenrara_main_service", n.getChannelId());
        assertEquals(R.drawable.ic_stat_name, n.getSmallIcon().getResId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The screen broadcast is taken as the last one sent, so a later broadcast from the
        // service would break this check.
        Intent screen = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("FENRARA_SCREEN_ON", screen.getAction());
        assertTrue(screen.getBooleanExtra("on", false));
        assertEquals(1000, svc.gpsIntervalMillis);

        // Three fixes about 111 m apart going north at 3 m/s. With from:2 the trail starts at the
        // third fix (46.002), and total counts all 3. The speed is 3 × 3.6 = 10.8 km/h, rounded to
        // 11.
        gps(fix(46.0, -1.0, 3f, 90f), fix(46.001, -1.0, 3f, 90f), fix(46.002, -1.0, 3f, 90f));
        JSObject track = ok(call("getTripTrack", "{from:2}"));
        assertEquals(3, track.getInt("total"));
        assertEquals(46.002, track.getJSONArray("trail").getJSONObject(0).getDouble("lat"), 1e-9);
        assertEquals(11, track.getJSONArray("trail").getJSONObject(0).getInt("speed"));

        // Ending the trip writes all 3 points to GPS.json, keeps GPS_v3.bak, removes GPS_v3.log
        // and releases the wake lock.
        ok(call("setTripState", String.format(TRIP, false, "")));
        JSONArray gpsJson = new JSONArray(new String(Files.readAllBytes(new File(tripDir(), "GPS.json").toPath())));
        assertEquals(3, gpsJson.length());
        assertTrue(new File(tripDir(), "GPS_v3.bak").exists());
        assertFalse(new File(tripDir(), "GPS_v3.log").exists());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The test expects the backup to be enqueued from the service's background executor, so it
        // first waits for an empty task there to run.
        svc.backgroundExecutor.submit(() -> { }).get();
        assertFalse(backupWorks().isEmpty());

        // The trip state survives a service restart through the "fenrara" preferences.
        ok(call("setTripState", String.format(TRIP, true, "")));
        ok(call("stop", "{}"));
        assertNull(FenraRaService.instance);
        ok(call("start", "{}"));
        assertTrue(FenraRaService.instance.tripActive);
        assertEquals("p1", FenraRaService.instance.profile);
        assertEquals("20250501_0600", FenraRaService.instance.tripFileStamp);
        // After the restart, gpsCache holds the 3 points recorded earlier under the same file
        // stamp.
        assertEquals(3, FenraRaService.instance.gpsCache.length());
    }

    @Test
    public void sqlModeWritesTheGpsLogUnderFenraRa4() throws Exception {
        // An app_settings row with sqlite_storage_enabled set to "true" switches recording to SQL
        // mode before the trip starts.
        try (AppDatabaseHelper db = new AppDatabaseHelper(app)) {
            ContentValues v = new ContentValues();
            v.put("key", "sqlite_storage_enabled");
            v.put("value", "true");
            db.getWritableDatabase().insert("app_settings", null, v);
        }
        ok(call("setTripState", String.format(TRIP, true, "")));
        gps(fix(46.0, -1.0, 3f, 90f), fix(46.001, -1.0, 3f, 90f));
        ok(call("setTripState", String.format(TRIP, false, "")));

        // In SQL mode each fix becomes one line of <stamp>_GPS.log under the app's private
        // FenraRa4 folder, and no GPS.json is written to Documents.
        File log = new File(app.getFilesDir(), "FenraRa4/profiles/p1/gps/20250501_0600_GPS.log");
        assertEquals(2, Files.readAllLines(log.toPath()).size());
        assertFalse(new File(tripDir(), "GPS.json").exists());
    }

    @Test
    public void stillFixesSwitchToStillMode() throws Exception {
        ok(call("setTripState", String.format(TRIP, true, "")));
        FenraRaService svc = FenraRaService.instance;
        // Twenty fixes at 0 m/s, all at the same place.
        for (int i = 0; i < 20; i++) gps(fix(46.0, -1.0, 0f, 0f));

        assertTrue(svc.inStillMode);
        // Still mode stretches the GPS interval from 1000 to 10000 ms. Every fix still counts in
        // the track total, even though fewer are saved to the file.
        assertEquals(10000, svc.gpsIntervalMillis);
        assertEquals(20, ok(call("getTripTrack", "{from:0}")).getInt("total"));
        ok(call("setTripState", String.format(TRIP, false, "")));
        // Fixes 1-14 are saved while moving mode lasts; in still mode one point a minute at most.
        assertEquals(14, new JSONArray(new String(Files.readAllBytes(new File(tripDir(), "GPS.json").toPath()))).length());

        // A moving fix leaves still mode at once.
        ok(call("setTripState", String.format(TRIP, true, "")));
        // A single fix at 4 m/s is enough to restore moving mode and the 1000 ms interval.
        gps(fix(46.01, -1.0, 4f, 0f));
        assertFalse(svc.inStillMode);
        assertEquals(1000, svc.gpsIntervalMillis);
    }

    @Test
    public void gpsInfoDemoLocationAndCompass() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The rotation sensor is added before the service starts, so the service can pick it up as
        // svc.rotationSensor.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        ok(call("setTripState", String.format(TRIP, true, "")));
        FenraRaService svc = FenraRaService.instance;

        // A raw GPS-provider location with a fixed time is delivered through LocationManager once
        // the main looper idles. Its time is reported as true_sat_time, while position, speed and
        // heading come from the fused fix.
        Location sat = new Location(LocationManager.GPS_PROVIDER);
        sat.setLatitude(46.0);
        sat.setTime(1_700_000_000_000L);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.simulateLocation(sat);
        shadowOf(Looper.getMainLooper()).idle();
        gps(fix(46.5, -1.5, 5f, 200f));
        JSObject info = ok(call("getGpsInfo", "{}"));
        assertEquals(46.5, info.getDouble("lat"), 1e-9);
        assertEquals(-1.5, info.getDouble("lon"), 1e-9);
        // 5 m/s × 3.6 = 18 km/h, and the 4.8 m accuracy rounds to 5. Only one fused fix has
        // arrived, so pings60s is 1.
        assertEquals(18, info.getInt("speed"));
        assertEquals(200, info.getInt("head"));
        assertEquals(5, info.getInt("acc"));
        assertEquals(1, info.getInt("pings60s"));
        assertTrue(info.getLong("lastFixAgeMs") >= 0);
        assertEquals(1_700_000_000_000L, info.getLong("true_sat_time"));

        // Compass on: a rotation vector turned 90 degrees east; at 0 m/s the compass alone counts.
        gps(fix(46.5, -1.5, 0f, 200f));
        ok(call("setCompassHeadingEnabled", "{on:true}"));
        // A rotation vector holds sin and cos of half the turn angle, so this is a −90° turn about
        // the vertical axis, which the service is expected to report as heading 90.
        float half = (float) Math.toRadians(-45);
        SensorEvent east = SensorEventBuilder.newBuilder(svc.rotationSensor,
                new float[] {0f, 0f, (float) Math.sin(half), (float) Math.cos(half)}).build();
        shadowOf(sm).sendSensorEventToListeners(east);
        assertEquals(90, ok(call("getGpsInfo", "{}")).getInt("head"));
        // From 2.5 m/s the GPS course alone counts; compass off falls back to the GPS bearing.
        gps(fix(46.5, -1.5, 3f, 200f));
        shadowOf(sm).sendSensorEventToListeners(east);
        assertEquals(200, ok(call("getGpsInfo", "{}")).getInt("head"));
        // With the compass turned off, a 0 m/s fix's own bearing of 120 is used.
        gps(fix(46.5, -1.5, 0f, 120f));
        ok(call("setCompassHeadingEnabled", "{on:false}"));
        assertEquals(120, ok(call("getGpsInfo", "{}")).getInt("head"));

        // Demo location: injected fixes are recorded, real ones are not until endDemoLocation.
        assertEquals("Missing coords", call("injectLocation", "{lon:1}").getErrorMessage());
        int before = svc.gpsCache.length();
        // The injected speed is stored as given (36 stays 36), unlike real fixes, whose m/s speed
        // is converted.
        ok(call("injectLocation", "{lat:45.0, lon:-2.0, speed:36, heading:90}"));
        JSONObject injected = svc.gpsCache.getJSONObject(before);
        assertEquals(45.0, injected.getDouble("lat"), 1e-9);
        assertEquals(36, injected.getInt("speed"));
        // A real fix during the demo is not recorded, so the cache grows only by the injected
        // point.
        gps(fix(46.6, -1.5, 5f, 200f));
        assertEquals(before + 1, svc.gpsCache.length());
        ok(call("endDemoLocation", "{}"));
        // After endDemoLocation, real fixes are recorded again.
        gps(fix(46.7, -1.5, 5f, 200f));
        assertEquals(before + 2, svc.gpsCache.length());
    }

    @Test
    public void deviceCalls() throws Exception {
        ok(call("start", "{}"));
        ok(call("setKeepAwake", "{on:true}"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The level is applied to the activity window's screenBrightness.
        ok(call("setBrightness", "{level:0.5}"));
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
        // Text-to-speech not ready yet: only the latest text is kept and spoken once it is.
        ok(call("speak", "{text:'first'}"));
        ok(call("speak", "{text:'Bunch 12 hauled'}"));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNull(tts.getLastSpokenText());
        // Firing onInit with SUCCESS by hand makes the engine ready. Only the later text is
        // spoken, and "first" is dropped.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("Bunch 12 hauled"), tts.getSpokenTextList());

        // Fine location was granted in setUp, so requestGps resolves at once.
        assertTrue(ok(call("requestGps", "{}")).getBoolean("granted"));
        // requestBle stays pending until the permission prompt is answered; device.grant answers
        // it with the three Bluetooth permissions.
        PluginCall ble = call("requestBle", "{}");
        assertFalse(ble.isSettled());
        assertTrue(ok(device.grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE)).getBoolean("granted"));
        assertTrue(ok(call("requestNotifications", "{}")).getBoolean("granted"));
        // Once the permission is denied, the call waits on a prompt, and device.deny settles it
        // with granted false.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(call("requestNotifications", "{}").isSettled());
        assertFalse(ok(device.deny()).getBoolean("granted"));
        // areNotificationsEnabled still reports true after the denial, so in this setup it does
        // not follow the permission.
        assertTrue(ok(call("areNotificationsEnabled", "{}")).getBoolean("enabled"));

        // Without the exemption, the call resolves false and opens the system screen that asks for
        // it. Once PowerManager reports the package as exempt, the call resolves true.
        assertFalse(ok(call("requestIgnoreBatteryOptimization", "{}")).getBoolean("granted"));
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(ok(call("requestIgnoreBatteryOptimization", "{}")).getBoolean("granted"));

        // restartApp kills the app's own process, which ShadowProcess records.
        ok(call("restartApp", "{}"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
