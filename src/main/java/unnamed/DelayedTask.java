package unnamed;

import android.util.Log;

import com.fenrara.app.service.FenraRaService;

/**
 * The service's timed tasks, told apart by kind:
 * 0 tripFlushTask (tripHandler, 5 min after startTrip): while the trip runs, writes the buffered
 *   GPS fixes and BLE log entries to disk and posts itself again for the next 5 minutes.
 * 1 stopScanTask (mainHandler, posted when a scan starts): stops the scan once BLE has been
 *   switched off, otherwise checks again 10 s later while the scan runs.
 * 2 bleScanTimeoutTask (bleScanTimeoutHandler, 60 s after startBle): the scan window is over; the
 *   scan is stopped and started again, which schedules the next timeout.
 */
public class DelayedTask implements Runnable {
    public final FenraRaService service;
    public final byte kind;

    public DelayedTask(FenraRaService service, byte kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (!service.tripRunning) return;
                service.flushGpsBuffer();
                service.flushBleLog();
                service.tripHandler.postDelayed(this, 300 * 1000);
                break;
            case 1:
                if (!service.bleRunning) return;
                if (!service.bleEnabled) {
                    Log.i("FenraRaBLE", "BLE switched off - stopping scan");
                    service.stopBle();
                    return;
                }
                service.mainHandler.postDelayed(this, 10000);
                break;
            default:
                Log.d("FenraRaBLE", "Scan window over - restarting scan");
                service.logLifecycle("scanTimeout", null);
                service.stopBle();
                service.startBle();
                break;
        }
    }
}
