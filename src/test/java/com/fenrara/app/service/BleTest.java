/*
 * Drives the BLE side of FenraRaService through the Capacitor bridge, with Robolectric's Bluetooth
 * shadows as the radio. Tests build 15-byte frames, wrap them as service-data advertisements, hand
 * them to every registered scan callback, and then read the results back through plugin calls such
 * as getLiveTags, getBunchEvents and getCatchPings. Each test starts with an enabled adapter, the
 * app started with location and Bluetooth permissions, and an active trip with BLE on; tearDown
 * stops the service. The Radio shadow keeps the last advertised scan response, so a catch ping the
 * service sends can be fed back into its own scan. One test sets the service's fields directly to
 * drive its scan cycle.
 */
package com.fenrara.app.service;

import static com.fenrara.app.service.FenraRaServiceTest.fix;
import static com.fenrara.app.service.FenraRaServiceTest.gps;
import static com.fenrara.app.service.FenraRaServiceTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;

import com.fenrara.app.BridgeTestSupport;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.ReflectionHelpers;

/** Issue 7: live tags, events, bunch counters, catch pings and the BLE debug log, with Robolectric as the radio. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleTest.Radio.class)
public class BleTest {
    /**
     * The 16-bit UUID 0x4C4B placed in the Bluetooth base UUID. sendCatchPing's service data is
     * looked up under this key.
     */
    static final ParcelUuid SERVICE = ParcelUuid.fromString("00004C4B-0000-1000-8000-00805F9B34FB");
    /**
     * %s is the trip's active flag. setUp passes true to open the trip, and the debug-log test
     * passes false to end it. Profile, Season, TripFileStamp and baseDir make up the log path that
     * the test reads.
     */
    static final String TRIP = "{state:{active:%s, BLE:true, Profile:'p1', Season:'2025-2026', TripFileStamp:'20250501_0600', baseDir:'FenraRa'}}";
    BridgeTestSupport device;
    BluetoothAdapter adapter;

    /** The air for sendCatchPing: keeps the scan response the service advertises. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Radio extends ShadowBluetoothLeAdvertiser {
        /**
         * These fields are static and are not reset between tests, so a test should read them only
         * after it has made the service advertise.
         */
        static AdvertiseData scanResponse;
        static AdvertiseCallback advertising;

        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData response, AdvertiseCallback callback) {
            scanResponse = response;
            advertising = callback;
            // Success is reported synchronously, so the service sees advertising as started before
            // startAdvertising returns.
            callback.onStartSuccess(settings);
        }

        @Implementation
        protected void stopAdvertising(AdvertiseCallback callback) {
            // Only the callback that started advertising clears it, so a null value proves that
            // the service stopped its own advertisement.
            if (callback == advertising) advertising = null;
        }
    }

    @Before
    public void setUp() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must be enabled and report multi-advertisement support before the app
        // starts, so the service's start and sendCatchPing find a working radio.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        device = new BridgeTestSupport(FenraRaServiceTest.startApp(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE));
        ok(call("setTripState", String.format(TRIP, true)));
    }

    @After
    public void tearDown() throws Exception {
        call("stop", "{}");
    }

    PluginCall call(String method, String json) throws Exception {
        return device.call("FenraRaService", method, json);
    }

    /** A 15-byte frame: millivolts, frame type, then the given bytes from byte 3 on. */
    static byte[] frame(int millivolts, int type, int... rest) {
        byte[] f = new byte[15];
        // Millivolts go big-endian into bytes 0–1, and the byte casts keep only the low 8 bits.
        // For example, 3000 (0x0BB8) gives 0x0B then 0xB8.
        f[0] = (byte) (millivolts >> 8);
        f[1] = (byte) millivolts;
        f[2] = (byte) type;
        // At most 12 extra values fit (bytes 3–14); a longer rest overruns the array. Unset bytes
        // stay 0.
        for (int i = 0; i < rest.length; i++) f[3 + i] = (byte) rest[i];
        return f;
    }

    static byte[] counter(int eventId, int bunch, int daily) {
        // The event id goes in byte 3, then the bunch and daily counts as big-endian 16-bit values
        // in bytes 4–7.
        return frame(3000, 1, eventId, bunch >> 8, bunch, daily >> 8, daily);
    }

    static byte[] catchPing(int bunch, int canners, int markets, long seconds, int receiver) {
        // The 12 values fill bytes 3–14 exactly: bunch (2 bytes), canners, markets, seconds (4
        // bytes, big-endian), receiver (4 bytes, big-endian).
        return frame(0, 2, bunch >> 8, bunch, canners, markets, (int) (seconds >> 24), (int) (seconds >> 16),
                (int) (seconds >> 8), (int) seconds, receiver >> 24, receiver >> 16, receiver >> 8, receiver);
    }

    /** A tag advertising the frame as service data 0x4C4B, heard by the running scan. */
    void air(String mac, byte[] frame) {
        byte[] record = new byte[frame.length + 4];
        // The length byte covers the AD type, the two UUID bytes and the frame. A 15-byte frame
        // gives 18.
        record[0] = (byte) (frame.length + 3);
        // 0x16 is the Bluetooth AD type for 16-bit-UUID service data. The UUID follows
        // little-endian, so 0x4C4B is written as 4B then 4C.
        record[1] = 0x16;
        record[2] = 0x4B;
        record[3] = 0x4C;
        System.arraycopy(frame, 0, record, 4, frame.length);
        // -61 is the RSSI that liveTagsArrivalsAndBunchCounters expects back in the tag's rssi
        // field.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -61, 0L);
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Work the service posts to the main looper runs here, so results are in place before the
        // next call reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONArray list(String method, String key) throws Exception {
        return ok(call(method, "{}")).getJSONArray(key);
    }

    @Test
    public void liveTagsArrivalsAndBunchCounters() throws Exception {
        // The fix goes in before the frame, so the tag is stamped with this position and bearing
        // (lat, lon, head).
        gps(fix(46.1, -1.2, 0f, 45f));
        byte[] temperature = frame(2875, 0);
        temperature[12] = 0x15;
        temperature[13] = 0x32;
        air("AA:BB:CC:00:00:01", temperature);

        // The test expects 67 for battery from 2875 mV and 21.5 for TempC from bytes 0x15 and 0x32
        // in positions 12–13.
        JSONObject tag = list("getLiveTags", "tags").getJSONObject(0);
        assertEquals("AA:BB:CC:00:00:01", tag.getString("mac"));
        assertEquals(-61, tag.getInt("rssi"));
        assertEquals(67, tag.getInt("battery"));
        assertEquals(21.5, tag.getDouble("TempC"), 1e-6);
        assertEquals(1, tag.getInt("count"));
        assertTrue(tag.getLong("age") >= 0);
        assertEquals(46.1, tag.getDouble("lat"), 1e-9);
        assertEquals(-1.2, tag.getDouble("lon"), 1e-9);
        assertEquals(45, tag.getInt("head"));
        JSONObject arrive = list("getBleEvents", "events").getJSONObject(0);
        assertEquals("ARRIVE", arrive.getString("type"));
        assertEquals("AA:BB:CC:00:00:01", arrive.getString("id"));

        // One bunch event per new event id; a repeated id and a heartbeat (id 0) add none.
        air("AA:BB:CC:00:00:02", counter(5, 12, 30));
        air("AA:BB:CC:00:00:02", counter(5, 12, 30));
        air("AA:BB:CC:00:00:02", counter(0, 12, 31));
        air("AA:BB:CC:00:00:02", counter(6, 13, 32));
        JSONArray bunches = list("getBunchEvents", "events");
        assertEquals(2, bunches.length());
        assertEquals(12, bunches.getJSONObject(0).getInt("bunchCount"));
        assertEquals(32, bunches.getJSONObject(1).getInt("dailyCount"));
        // Two arrivals are expected: one for :01 and one for :02. Four counter frames from the
        // same MAC add only one ARRIVE.
        assertEquals(2, list("getBleEvents", "events").length());
    }

    @Test
    public void frameRules() throws Exception {
        // A 14-byte frame, one short of the frame size, yields no live tag.
        air("AA:BB:CC:00:00:03", new byte[14]);
        assertEquals(0, list("getLiveTags", "tags").length());
        // Counts above 2000 make it no counter frame.
        air("AA:BB:CC:00:00:04", counter(7, 2001, 10));
        air("AA:BB:CC:00:00:04", counter(8, 10, 2001));
        assertEquals(0, list("getBunchEvents", "events").length());
        // The only live tag is :04; a tag whose counter frames were rejected shows bunchCount -1.
        assertEquals(-1, list("getLiveTags", "tags").getJSONObject(0).getInt("bunchCount"));

        // Catch pings: nothing while receiving is off, then only frames for receiver 7, a repeat once.
        air("AA:BB:CC:00:00:05", catchPing(101, 3, 4, 1_750_000_000L, 7));
        // The ping heard while receiving was off is not stored. The later identical ping therefore
        // still counts once.
        assertEquals(0, list("getCatchPings", "pings").length());
        ok(call("setCatchPingReceiveEnabled", "{on:true}"));
        ok(call("setReceiverId", "{id:7}"));
        air("AA:BB:CC:00:00:05", catchPing(101, 3, 4, 1_750_000_000L, 7));
        air("AA:BB:CC:00:00:05", catchPing(101, 3, 4, 1_750_000_000L, 7));
        air("AA:BB:CC:00:00:05", catchPing(102, 3, 4, 1_750_000_000L, 8));
        JSONArray pings = list("getCatchPings", "pings");
        assertEquals(1, pings.length());
        assertEquals(101, pings.getJSONObject(0).getInt("bunchNumber"));
        // 1_750_000_000 seconds from the frame come back as milliseconds.
        assertEquals(1_750_000_000_000L, pings.getJSONObject(0).getLong("catchTime"));
        // Catch-ping frames add no live tag, so :04 stays the only one.
        assertEquals(1, list("getLiveTags", "tags").length());
    }

    @Test
    public void sendCatchPingAdvertisesAFrameReadBackAlike() throws Exception {
        ok(call("setCatchPingReceiveEnabled", "{on:true}"));
        ok(call("setReceiverId", "{id:7}"));
        assertEquals("advertising-start-requested", ok(call("sendCatchPing",
                "{bunchNumber:300, canners:5, markets:6, catchTime:1750000000999, receiverId:7}")).getString("status"));
        byte[] sent = Radio.scanResponse.getServiceData().get(SERVICE);
        assertEquals(15, sent.length);
        // The advertised frame is replayed under another MAC through the normal scan path.
        air("AA:BB:CC:00:00:06", sent);
        JSONObject ping = list("getCatchPings", "pings").getJSONObject(0);
        assertEquals(300, ping.getInt("bunchNumber"));
        assertEquals(5, ping.getInt("canners"));
        assertEquals(6, ping.getInt("markets"));
        // The frame carries whole seconds, so the sent 1750000000999 ms comes back with its 999 ms
        // dropped.
        assertEquals(1_750_000_000_000L, ping.getLong("catchTime"));
        // Within 2 s the service stops the advertisement it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(Radio.advertising);

        shadowOf(adapter).setEnabled(false);
        assertEquals("bluetooth-disabled", ok(call("sendCatchPing", "{bunchNumber:1}")).getString("status"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        // Bluetooth is still off here, so a no-permission result shows that the permission check
        // comes before the adapter check.
        assertEquals("no-permission", ok(call("sendCatchPing", "{bunchNumber:1}")).getString("status"));
        // Below Android 12 advertising needs no runtime permission.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            assertEquals("bluetooth-disabled", ok(call("sendCatchPing", "{bunchNumber:1}")).getString("status"));
        } finally {
            // SDK_INT is a static field shared with later tests in the same sandbox, so it is put
            // back whether or not the assertion passes.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void restartTimeoutStopScanAndDebugLog() throws Exception {
        FenraRaService svc = FenraRaService.instance;
        ScanCallback first = svc.scanCallback;
        HandlerThread firstThread = svc.bleThread;
        ok(call("restartBle", "{}"));
        // The restart is not complete until main-looper work has run. After that, exactly one scan
        // callback is registered, and it and the BLE thread are new objects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(svc.bleRunning);
        assertEquals(Collections.singleton(svc.scanCallback), shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        assertNotSame(first, svc.scanCallback);
        assertNotSame(firstThread, svc.bleThread);

        // The 60 s scan window ends with a fresh scan; the stop-scan task ends a scan once BLE is off.
        ScanCallback second = svc.scanCallback;
        // A 60 s idle passes the scan window, after which a new callback replaces the previous
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(svc.bleRunning);
        assertNotSame(second, svc.scanCallback);
        svc.bleEnabled = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // With bleEnabled cleared, the stop-scan task runs within 10 s and leaves BLE stopped. The
        // next two lines restore the normal state for the rest of the test.
        assertFalse(svc.bleRunning);
        svc.bleEnabled = true;
        svc.startBle();

        ok(call("setBleDebugLog", "{on:true}"));
        air("AA:BB:CC:00:00:07", frame(2900, 0));
        // The log file is read only after the trip is ended, and it is expected to be on disk by
        // then.
        ok(call("setTripState", String.format(TRIP, false)));
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "FenraRa/profiles/p1/seasons/2025-2026/trips/20250501_0600/BLE_v3.log");
        String text = new String(Files.readAllBytes(log.toPath()));
        // The log text is the assertion message, so a failure shows what was written.
        assertTrue(text, text.contains("\"type\":\"ARRIVE\"") && text.contains("AA:BB:CC:00:00:07"));

        // Stopping the service ends the scan and the GNSS time listener.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The listener is confirmed present first, so its absence afterwards comes from stop.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(svc.gnssListener));
        ok(call("stop", "{}"));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(svc.gnssListener));
    }
}
