/*
 * Connects the web layer to a background FenraRaService and to a few device settings. start, stop
 * and setTripState reach the service through intents. Most other methods read or write fields on
 * FenraRaService.instance directly, and some copy or read those fields while holding the service
 * object's monitor. Text-to-speech is set up in load(), and any text that arrives before the
 * engine reports success is held until its init callback flushes it. Permission requests check the
 * current grant first, and when one is needed a callback re-checks the system state before
 * resolving with a "granted" flag.
 */
package com.fenrara.app.plugins;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.fenrara.app.service.FenraRaService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BleRestartTask;
import unnamed.LiveTag;

/**
 * Capacitor plugin exposed to JS as "FenraRaService". It starts and stops FenraRaService
 * through intents and otherwise reaches the running service through its static instance, reading
 * and writing its fields directly. Each method decides on its own what a missing service means: an
 * empty result, a status value, a silent no-op or a reject.
 */
@CapacitorPlugin(
    name = "FenraRaService",
    permissions = {
        @Permission(alias = "ble", strings = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE
        }),
        @Permission(alias = "gps", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        }),
        @Permission(alias = "notif",  strings = {Manifest.permission.POST_NOTIFICATIONS})
    }
)
public class FenraRaServicePlugin extends Plugin {



    // Created in load() and shut down in handleOnDestroy(); it stays null if speak runs before
    // load.
    private TextToSpeech tts;
    private static final int REQ_BLE = 1234;
     
     // Set true when requestBle finds the permissions already held, and overwritten with the
     // re-checked result in bleCallback.
     private static boolean HasBLEperm;   
    private boolean demoOverride = false;
    
    // Volatile because the TTS init callback writes it on the engine's thread while speak reads it
    // on the plugin's call thread.
    private volatile boolean ttsReady = false;
    // Only the latest unspoken text survives: each speak before the engine is ready replaces the
    // earlier value under the plugin's monitor.
    private String pendingSpeech = null;

    private static String lastTripState;

    @Override
    public void load() {
        // The init listener runs later, so speak calls made before it fires land in pendingSpeech
        // instead of the engine.
        tts = new TextToSpeech(getContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                // The language is set to US English before the queued text is flushed, so the
                // first utterance already uses it.
                tts.setLanguage(Locale.US);
                // Under the plugin's lock, as in speak(), so no text is queued after this flush.
                synchronized (this) {
                    ttsReady = true;

                    // Flush queued speech
                    if (pendingSpeech != null) {
                        // QUEUE_FLUSH drops anything the engine is playing, and every utterance
                        // reuses the id "fenrara_tts".
                        tts.speak(pendingSpeech, TextToSpeech.QUEUE_FLUSH, null, "fenrara_tts");
                        pendingSpeech = null;
                    }
                }

            } else {
                // On failure ttsReady stays false, so every later speak only overwrites
                // pendingSpeech and nothing is ever spoken.
                Log.w("FenraRaTTS", "TTS init failed: " + status);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the TTS engine's service connection with the bridge.
        if (tts != null) tts.shutdown();
    }

    // Health check that resolves {status:"OK"} without touching the service.
    @PluginMethod
    public void ping(PluginCall call) {
        Log.d("FenraRaService", "Ping from JS");
        JSObject ret = new JSObject();
        ret.put("status", "OK");
        call.resolve(ret);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // A plain startService call that resolves at once, so FenraRaService.instance may still be
        // null for calls made right after this.
        Intent svc = new Intent(getContext(), FenraRaService.class);
        getContext().startService(svc);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Resolves whether or not a service was running.
        Intent svc = new Intent(getContext(), FenraRaService.class);
        getContext().stopService(svc);
        call.resolve();
    }

    // ---------------------------------------------------------
    // TTS
    // ---------------------------------------------------------
    @PluginMethod
    public void speak(PluginCall call) {
        // A missing key falls back to "", so a missing, null or empty text resolves without
        // speaking or touching the queue.
        String text = call.getString("text", "");

        if (text == null || text.isEmpty()) {
            call.resolve();
            return;
        }

        // Uses the same monitor as the init callback, so a text can't be stored in pendingSpeech
        // after the flush has already run.
        synchronized (this) {
            if (ttsReady && tts != null) {
                // A new message cuts off whatever is still being spoken.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "fenrara_tts");
            } else {
                // TTS not ready yet — cache the latest message
                pendingSpeech = text;
            }
        }

        // Resolves as soon as the text is handed off or queued, not when speech ends.
        call.resolve();
    }

    // ---------------------------------------------------------
    // BLE permission request (Android 12+ style)
    // ---------------------------------------------------------
    @PluginMethod
    public void requestBle(PluginCall call) {
        boolean granted;

        // From API 31 all three Bluetooth runtime permissions must be held. Below that, fine
        // location is the gate, since older versions need location access for BLE scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+
            granted =
                getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                    &&
                getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED
                    &&
                getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
                == PackageManager.PERMISSION_GRANTED;
        } else {
            // Android 10/11 fallback
            granted =
                getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }

        // explicitly state if permission is granted
         if (granted) {
            HasBLEperm =true;
            Log.d("FenraRaBLE", "BLE perm1 ="+ HasBLEperm);

            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;

            }
             // Reached only when the check failed, so it logs whatever HasBLEperm held before.
             Log.d("FenraRaBLE", "BLE perm2 ="+ HasBLEperm);

        // If not granted, request it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Capacitor keeps the call and passes it to bleCallback once the user answers the
                // dialog.
                requestPermissionForAlias("ble", call, "bleCallback");
            }
            else{
                // Asks for fine and coarse location, but the callback counts only fine location as
                // success.
                requestPermissionForAlias("gps", call, "bleCallback");

            }

        }

        // ---------------------------------------------------------
        // Callback after user responds to the system permission dialog
        @PermissionCallback
            private void bleCallback(PluginCall call) {

            boolean granted;

            // The callback re-reads the real grant state instead of the dialog result, so a
            // partial grant (for example SCAN without ADVERTISE) resolves as false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                granted =
                    getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                        == PackageManager.PERMISSION_GRANTED
                &&
                getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED
                &&
                getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                granted =
                    getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
            }

                JSObject ret = new JSObject();
                ret.put("granted", granted);
                // This can turn HasBLEperm from true to false if a permission was revoked since
                // the earlier check.
                HasBLEperm=granted;    
                Log.d("FenraRaBLE", "BLE perm3 ="+ HasBLEperm);
                // ONLY resolve — NEVER reject
                call.resolve(ret);
            }



       // ---------------------------------------------------------
        // GPS permission request
        // ---------------------------------------------------------
    @PluginMethod
    public void requestGps(PluginCall call) {
        // Only fine location counts, so a coarse-only grant is treated as missing and opens the
        // dialog.
        boolean granted =
            getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        if (granted) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }

        // The "gps" alias requests fine and coarse location together, and gpsCallback resolves the
        // same call.
        requestPermissionForAlias("gps", call, "gpsCallback");
    }
    // ---------------------------------------------------------
        // Callback after user responds to the system permission dialog
    @PermissionCallback
    private void gpsCallback(PluginCall call) {
        // Resolves true only if fine location ended up granted, whatever the user chose for
        // coarse.
        boolean granted =
            getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }
      // ---------------------------------------------------------
        // Notification permission request
        // ---------------------------------------------------------
    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Notifications can still be
        // switched off by the user, which areNotificationsEnabled reports.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        // Android 12 and below — no permission required
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }

        boolean granted =
        getContext().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;

        if (granted) {
        JSObject ret = new JSObject();
        ret.put("granted", true);
        call.resolve(ret);
        return;
        }

        // notifCallback re-checks the permission after the dialog and resolves with the result; it
        // never rejects.
        requestPermissionForAlias("notif", call, "notifCallback");
    }
    // ---------------------------------------------------------
        // Callback after user responds to the system permission dialog
    @PermissionCallback
    private void notifCallback(PluginCall call) {
        boolean granted =
        getContext().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;

        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    // ---------------------------------------------------------

    @PluginMethod
    public void areNotificationsEnabled(PluginCall call) {
        NotificationManager nm =
        (NotificationManager) getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);

        // Reflects the system's current view of whether this app may post notifications,
        // independent of any earlier requestNotifications call.
        boolean enabled = nm.areNotificationsEnabled();

        JSObject ret = new JSObject();
        ret.put("enabled", enabled);
        call.resolve(ret);
    }

      @PluginMethod
        public void requestIgnoreBatteryOptimization(PluginCall call) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        String pkg = getContext().getPackageName();

        // When the app is already exempt, no settings screen is opened.
        boolean alreadyIgnoring = pm.isIgnoringBatteryOptimizations(pkg);

        if (alreadyIgnoring) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }

        // Opens the system exemption prompt for this package; the user's choice is not awaited.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + pkg));
        getActivity().startActivity(intent);

        JSObject ret = new JSObject();
        // Always false on this path, so JS must call again after the prompt to learn the outcome.
        ret.put("granted", false); // user must press "Allow"
        call.resolve(ret);
    }
    // ---------------------------------------------------------
    // Event Poll Interfaces  -- JS WEB pollers
    // ---------------------------------------------------------
    @PluginMethod
    public void getBleEvents(PluginCall call) {
        // With no service, pollers get an empty list instead of a reject; only an exception from
        // getEventsJson rejects.
        FenraRaService svc = FenraRaService.instance;

        if (svc == null) {
            JSObject ret = new JSObject();
            ret.put("events", new JSONArray());
            call.resolve(ret);
            return;
        }

        try {
            JSONArray events = svc.getEventsJson();
            JSObject ret = new JSObject();
            ret.put("events", events);
            call.resolve(ret);

        } catch (Exception e) {
            Log.e("FenraRaPlugin", "getBleEvents failed", e);
            call.reject("Failed to get BLE events");
        }
    }

    @PluginMethod
    public void getGpsInfo(PluginCall call) {

        // Unlike the event pollers, a missing service rejects here.
        FenraRaService svc = FenraRaService.instance;
        if (svc == null) {
            call.reject("Service not running");
            return;
        }

        JSObject ret = new JSObject();

        // Fields are read while holding the service object's monitor, so service code synchronized
        // on the same object can't change them partway through.
        synchronized (svc) {
            long now = System.currentTimeMillis();
            long startTime = svc.lastGpsStartMillis;

            // The age is measured from lastGpsStartMillis, and -1 means it was never set; e.g. now
            // 10,000 and start 7,500 give 2,500 ms.
            ret.put("lastFixAgeMs", startTime == 0 ? -1 : now - startTime);
            // Counts whatever is in pendingQueue at this moment.
            ret.put("pings60s", svc.pendingQueue.size());

            if (svc.lastGpsLocation != null) {
                ret.put("lat", svc.lastGpsLocation.getLatitude());
                ret.put("lon", svc.lastGpsLocation.getLongitude());
                // Converts m/s to rounded km/h; 5 m/s gives 18.
                ret.put("speed", Math.round(svc.lastGpsLocation.getSpeed() * 3.6));
                // The smoothed compass heading wins unless it is NaN, which
                // setCompassHeadingEnabled sets on disable; otherwise the fix's GPS bearing is
                // used.
                float head = !Float.isNaN(svc.smoothedHeading)
                        ? svc.smoothedHeading
                        : (svc.lastGpsLocation != null ? svc.lastGpsLocation.getBearing() : 0);
                ret.put("head", Math.round(head));
                ret.put("acc", Math.round(svc.lastGpsLocation.getAccuracy()));
                // sat_time is the fix's own timestamp, while dev_time repeats lastGpsStartMillis.
                ret.put("sat_time", svc.lastGpsLocation.getTime());
                ret.put("dev_time", svc.lastGpsStartMillis);
                long trueStopMillis = svc.lastStopMillis;
                // Put only when lastStopMillis is positive, and the no-fix branch never writes
                // this key at all.
                ret.put("true_sat_time",  trueStopMillis > 0 ? trueStopMillis : null);
            }
            else
                
                {
                // Without a fix the position keys are written as null, while lastFixAgeMs and
                // pings60s are still filled above.
                ret.put("lat", null);
                ret.put("lon", null);
                ret.put("speed", null);
                ret.put("head", null);
                ret.put("acc", null);
                ret.put("acc", null);
                ret.put("sat_time", null); 
                ret.put("dev_time", null);
            }
        }

        call.resolve(ret);
    }
    @PluginMethod
    public void getTripTrack(PluginCall call) {

        FenraRaService svc = FenraRaService.instance;
        if (svc == null) {
            call.reject("Service not running");
            return;
        }

        // Lets a poller fetch only new points: after a response with total 120, passing from=120
        // returns just entries from index 120 on.
        int fromIndex = call.getInt("from", 0);

        JSONArray cache;
        synchronized (svc) {
            try {
                // Only the reference is taken under the lock; the loop below reads the array after
                // the lock is released.
                cache = svc.gpsCache;
            } catch (Exception e) {
                Log.e("FenraRaGPS", "getGpsTrack failed", e);
                cache = new JSONArray();
            }
        }

        JSONArray trail = new JSONArray();
        // A from at or past the length gives an empty trail, while a negative from logs each
        // out-of-range index and skips it.
        for (int i = fromIndex; i < cache.length(); i++) {
            try {
                trail.put(cache.get(i));
            } catch (JSONException e) {
                Log.w("FenraRaGPS", "Bad GPS entry at " + i, e);
            }
        }

        JSObject ret = new JSObject();
        ret.put("trail", trail);
        // total is the whole cache length regardless of from, so it serves as the next call's
        // from.
        ret.put("total", cache.length()); // absolute length
        call.resolve(ret);
    }
    // ---------------------------------------------------------
   @PluginMethod
    public void getBunchEvents(PluginCall call) {
        // Same pattern as getBleEvents: empty when no service, reject only if getBunchLogJson
        // throws.
        FenraRaService svc = FenraRaService.instance;

        if (svc == null) {
            JSObject ret = new JSObject();
            ret.put("events", new JSONArray());
            call.resolve(ret);
            return;
        }

        try {
            JSONArray events = svc.getBunchLogJson();
            JSObject ret = new JSObject();
            ret.put("events", events);
            call.resolve(ret);

        } catch (Exception e) {
            Log.e("FenraRaPlugin", "getBunchEvents failed", e);
            call.reject("Failed to get bunch events");
        }
    }
    // ---------------------------------------------------------
   @PluginMethod
    public void getCatchPings(PluginCall call) {

        // Same pattern again, backed by getCatchPingJson.
        FenraRaService svc = FenraRaService.instance;

        if (svc == null) {
            JSObject ret = new JSObject();
            ret.put("pings", new JSONArray());
            call.resolve(ret);
            return;
        }

        try {
            JSONArray arr = svc.getCatchPingJson();
            JSObject ret = new JSObject();
            ret.put("pings", arr);
            call.resolve(ret);

        } catch (Exception e) {
            Log.e("FenraRaPlugin", "getCatchPings failed", e);
            call.reject("Failed to get catch pings");
        }
    }

    // ---------------------------------------------------------
   @PluginMethod
    public void sendCatchPing(PluginCall call) {

        // This method never rejects: the status is "service-not-running", the service's own
        // message, or "error: " plus the exception message.
        FenraRaService svc = FenraRaService.instance;
        if (svc == null) {
            JSObject ret = new JSObject();
            ret.put("status", "service-not-running");
            call.resolve(ret);
            return;
        }

            int bunchNumber = call.getInt("bunchNumber", 0);
            int canners = call.getInt("canners", 0);
            int markets = call.getInt("markets", 0);
            // catchTime defaults to the current time, and every other field defaults to 0.
            long catchTime = call.getLong("catchTime", System.currentTimeMillis());
            int receiverId = call.getInt("receiverId", 0);

            String msg;
            try {
                msg = svc.sendCatchPing(bunchNumber, canners, markets, catchTime, receiverId);
            } catch (Exception e) {
                Log.e("FenraRaPlugin", "sendCatchPing failed", e);
                msg = "error: " + e.getMessage();
            }

            JSObject ret = new JSObject();
            ret.put("status", msg);
            call.resolve(ret);
        }

    // ---------------------------------------------------------
   @PluginMethod
    public void getLiveTags(PluginCall call) {

        JSONArray arr = new JSONArray();
        long now = System.currentTimeMillis();

        FenraRaService svc = FenraRaService.instance;

        if (svc==null) {
            // Starts the service and answers ready:false with no tags, so the poller must call
            // again once the service is up.
            Log.w("FenraRaPlugin", "Service not ready - starting it");

        Intent svcIntent = new Intent(getContext(), FenraRaService.class);
        getContext().startService(svcIntent);

            JSObject ret = new JSObject();
            ret.put("ready", false);
            ret.put("tags", arr);
            call.resolve(ret);
            return;
        }

        ArrayList<LiveTag> localList;
        synchronized(svc) {
            // The map's values are copied under the service monitor so JSON is built without
            // holding it, but the LiveTag objects themselves are shared and can change during the
            // build.
            localList = new ArrayList<>(svc.bleDevices.values());
        }

        for (LiveTag dev : localList) {
            try {
                JSONObject o = new JSONObject();
                o.put("mac", dev.mac);
                o.put("name", dev.name);
                o.put("rssi", dev.rssi);
                o.put("battery", dev.battery);

                // NaN marks a missing temperature and becomes JSON null under the key "TempC".
                if (!Double.isNaN(dev.tempC))
                    o.put("TempC", dev.tempC);
                else
                    o.put("TempC", JSONObject.NULL);

                // Milliseconds since the tag was last seen, measured against the single now taken
                // at the start.
                o.put("age", now - dev.lastSeen);
                o.put("count", dev.seenCount);

                o.put("hubStyle", dev.hubStyle);
                o.put("eventId", dev.eventId);
                o.put("bunchCount", dev.bunchCount);
                o.put("dailyCount", dev.dailyCount);
                o.put("minor", dev.minor);
                o.put("lat", dev.lat);
                o.put("lon",  dev.lon);
                o.put("head", dev.heading);

                arr.put(o);

            } catch (Exception e) {
                // A tag that fails to serialize is dropped and the rest are still returned.
                Log.e("FenraRaPlugin", "Build live tag JSON failed", e);
            }
        }

            JSObject ret = new JSObject();
            ret.put("ready", true);
            ret.put("tags", arr);
            call.resolve(ret);
        }

    // ---------------------------------------------------------
 @PluginMethod
    public void restartBle(PluginCall call) {
        // With no service this resolves without doing anything.
        FenraRaService svc = FenraRaService.instance;

        if (svc != null) {
            Log.i("FenraRaBLE", "Restarting BLE safely");

            svc.logLifecycle("restartBleSafe", null);

            // 1. Stop any active scan
            try {
                // Stop errors are swallowed so the thread teardown below still runs.
                if (svc.bleScanner != null && svc.scanCallback != null) {
                    svc.bleScanner.stopScan(svc.scanCallback);
                }
            } catch (Exception ignore) {}

            // 2. Kill old HandlerThread
            if (svc.bleThread != null) {
                try {
                    // quitSafely lets messages already due run before the looper ends, and the
                    // fields are cleared even if it throws.
                    svc.bleThread.quitSafely();
                } catch (Exception ignore) {}
                svc.bleThread = null;
                svc.bleHandler = null;
            }

            // 3. Clear flag
            svc.bleRunning = false;

            // 4. Schedule the restart on the main thread
            Handler main = new Handler(Looper.getMainLooper());

            // The restart runs 500 ms later on the main looper, long after this call has resolved.
            main.postDelayed(new BleRestartTask(svc), 500);
        }
        call.resolve();
    }

@PluginMethod
public void setTripState(PluginCall call) {
    JSObject payload = call.getData();

    if (payload == null) {
        call.reject("No payload");
        return;
    }

     // allow {}, {state:{}}
    JSObject state = payload.getJSObject("state");
    // Accepts either {state:{...}} or the keys at top level; e.g. {active:true} is read directly
    // as the state.
    if (state == null) state = payload;

    // Extract values (safe defaults)
    boolean active   = state.optBoolean("active", false);
    // Missing keys fall back to false or "", so the service always gets all nine keys.
    boolean demo     = state.optBoolean("demo", false);
    boolean BLE      = state.optBoolean("BLE", false);
    boolean debug    = state.optBoolean("BLEDebugLog", false);
    boolean compass  = state.optBoolean("CompassHeadingEnabled", false);
    String profile   = state.optString("Profile", "");
    String season    = state.optString("Season", "");
    String fileStamp = state.optString("TripFileStamp", "");
    String baseDir   = state.optString("baseDir", "");


    // Build a flat state object
    JSObject stateObj = new JSObject();
    stateObj.put("active", active);
    stateObj.put("demo", demo);
    stateObj.put("BLE", BLE);
    stateObj.put("BLEDebugLog", debug);
    stateObj.put("CompassHeadingEnabled", compass);
    stateObj.put("Profile", profile);
    stateObj.put("Season", season);
    stateObj.put("TripFileStamp", fileStamp);
    stateObj.put("baseDir", baseDir);
    // Keeps the flattened JSON string in a static field shared by every plugin instance.
    lastTripState = stateObj.toString();
    // Forward the state to the service
    Intent svc;

    svc = new Intent(getContext(), FenraRaService.class);
    // startService creates the service if needed and delivers this action to it, so trip state can
    // be sent before start is called.
    svc.setAction("SET_TRIP_STATE");
    svc.putExtra("state", stateObj.toString());
    getContext().startService(svc);

    JSObject ret = new JSObject();
    ret.put("ok", true);
    call.resolve(ret);
}

@PluginMethod
public void setCatchPingReceiveEnabled(PluginCall call) {
    FenraRaService svc = FenraRaService.instance;

        // Default = false
        boolean enabled = call.getBoolean("on", false);

        if (svc != null) {
            // Nothing is stored when the service is absent, so a service started later doesn't
            // receive this value.
            svc.catchPingReceive = enabled;
        }

        call.resolve();
    }
@PluginMethod
public void setBrightness(PluginCall call) {
    // A missing or negative level becomes BRIGHTNESS_OVERRIDE_NONE, which returns control to the
    // system brightness; other values are passed through as the window fraction, e.g. 0.3.
    double value = call.getDouble("level", -1.0);
    float level = value < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : (float) value;
    // Window attributes must be changed on the UI thread, and the call resolves before that
    // happens.
    getActivity().runOnUiThread(() -> {

    // The activity can be gone by the time the runnable runs.
    if (getActivity() == null)
        return;

    WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
    layout.screenBrightness = level;
    getActivity().getWindow().setAttributes(layout);
    });

    call.resolve();
    }

@PluginMethod
public void setKeepAwake(PluginCall call) {
  
    // Unlike the other setters, a missing service rejects here.
    FenraRaService svc = FenraRaService.instance;

    if (svc == null) {
        call.reject("Service not running");
        return;
    }

    boolean on = call.getBoolean("on", false);
    svc.setWakeLock(on);

    call.resolve();
}

@PluginMethod
public void setReceiverId(PluginCall call) {

    FenraRaService svc = FenraRaService.instance;

        // A missing id defaults to 0, and nothing is stored when the service is absent.
        int id = call.getInt("id", 0);
        if (svc != null) 
        {
            svc.receiverId=id;
        }

        call.resolve();
    }

@PluginMethod
public void setBleDebugLog(PluginCall call) {

    FenraRaService svc = FenraRaService.instance;

        boolean on = call.getBoolean("on", false);
        if (svc != null) {
            // Only the service field is changed, and nothing is stored here for a service started
            // later.
            svc.bleDebugLog = on;
            Log.i("FenraRaBLE", "BLE debug log " + (on ? "ON" : "OFF"));
        }
        call.resolve();
    }
@PluginMethod
public void setCompassHeadingEnabled(PluginCall call) {

    FenraRaService svc = FenraRaService.instance;

        boolean enabled = call.getBoolean("on", false);

        if (svc != null) {
        svc.compassEnabled = enabled;

        if (enabled) {
            if (svc.sensorManager != null && svc.rotationSensor != null) {
                // The service itself is the listener, receiving rotation updates at the game rate.
                svc.sensorManager.registerListener(
                    svc,
                    svc.rotationSensor,
                    SensorManager.SENSOR_DELAY_GAME
                );
            } else {
                Log.w("FenraRaGPS", "No rotation vector sensor - heading will stay GPS-only");
            }

        } else {
            if (svc.sensorManager != null) {
                // Unregisters the service from every sensor it listens to, not just the rotation
                // sensor.
                svc.sensorManager.unregisterListener(svc);
            }
            // Clearing both headings to NaN makes getGpsInfo fall back to the GPS bearing.
            svc.compassHeading = Float.NaN;
            svc.smoothedHeading = Float.NaN;
        }
        }
  
    call.resolve();
}
@PluginMethod
public void injectLocation(PluginCall call) {
    FenraRaService svc = FenraRaService.instance;

    // Coordinates are checked before the service, so a call without coordinates rejects even when
    // no service is running.
    Double lat = call.getDouble("lat");
    Double lon = call.getDouble("lon");

    if (lat == null || lon == null) {
        call.reject("Missing coords");
        return;
    }

    if (svc != null) {
        // speed is in km/h and both values default to 0.
        double speedKmh = call.getDouble("speed", 0.0);
        double headingDeg = call.getDouble("heading", 0.0);

        Location loc = new Location("demo");
        loc.setLatitude(lat);
        loc.setLongitude(lon);

        // derive speed from motion since the previous injected fix
        long now = System.currentTimeMillis();

        // The speed comes from lastKnownFix and lastUpdateMillis: 50 m in 10 s gives 5 m/s, and a
        // zero interval gives 0.
        if (svc.lastKnownFix != null) {
            float dist = loc.distanceTo(svc.lastKnownFix);      // metres
            float dt = (now - svc.lastUpdateMillis) / 1000f;    // seconds
            loc.setSpeed(dt > 0 ? (dist / dt) : 0f);
        } else {
            // Used only when there is no earlier fix: 36 km/h becomes 10 m/s.
            loc.setSpeed((float)(speedKmh / 3.6));              // fallback
        }

        loc.setBearing((float) headingDeg);
        // The accuracy is always 5 m and the fix time is the device clock.
        loc.setAccuracy(5f);
        loc.setTime(now);

        svc.lastKnownFix = loc;
        svc.lastUpdateMillis = now;

        // demoLocation stays set until endDemoLocation clears it, and recordFix gets the caller's
        // km/h speed rather than the derived one.
        svc.demoLocation = loc;
        svc.recordFix(loc, (float) speedKmh);
    }

    call.resolve();
}
@PluginMethod
public void endDemoLocation(PluginCall call) {
    FenraRaService svc = FenraRaService.instance;
    // Clearing demoLocation is a no-op when the service isn't running.
    if (svc != null) svc.demoLocation = null;
    call.resolve();
}
@PluginMethod
public void restartApp(PluginCall call) {

    Context ctx = getContext();
    // Null when the package has no launcher activity, which rejects below.
    Intent intent = ctx.getPackageManager()
        .getLaunchIntentForPackage(ctx.getPackageName());

    if (intent == null) {
        call.reject("Could not get launch intent");
        return;
    }

    // NEW_TASK together with CLEAR_TASK starts the launch activity in a fresh task, replacing the
    // current activity stack.
    intent.addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_CLEAR_TASK
    );

    // The new activity is started before the process is killed.
    ctx.startActivity(intent);

    // Kill old process immediately
    android.os.Process.killProcess(android.os.Process.myPid());

    // Runs only if the kill has not yet taken effect, so JS may never see this resolve.
    call.resolve();
}

}
