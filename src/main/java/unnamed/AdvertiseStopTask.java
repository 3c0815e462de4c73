/*
 * Stops one BLE advertisement on the service's advertiser, matched by the callback it was started
 * with, then logs the stop to logcat and the lifecycle log with the bunch number.
 */
package unnamed;

import android.bluetooth.le.AdvertiseCallback;
import android.util.Log;

import com.fenrara.app.service.FenraRaService;

/**
 * Ends the catch ping advertisement that sendCatchPing started with callback (posted 2 s later).
 */
public class AdvertiseStopTask implements Runnable {
    public final FenraRaService service;
    public final AdvertiseCallback callback;
    public final int bunchNumber;

    public AdvertiseStopTask(FenraRaService service, AdvertiseCallback callback, int bunchNumber) {
        this.service = service;
        this.callback = callback;
        this.bunchNumber = bunchNumber;
    }

    @Override
    public void run() {
        // With no advertiser there is nothing to stop, so the task ends without logging.
        if (service.bleAdvertiser == null) return;
        try {
            // The advertisement is found by this exact callback instance.
            service.bleAdvertiser.stopAdvertising(callback);
            Log.i("FenraRa", "[CatchPingTX] advertising stopped bunch=" + bunchNumber);
            service.logLifecycle("catchPingStop", "bunch=" + bunchNumber);
        } catch (Exception e) {
            Log.w("FenraRa", "[CatchPingTX] stop advertising failed", e);
        }
    }
}
