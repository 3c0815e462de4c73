package unnamed;

import com.fenrara.app.service.FenraRaService;

/**
 * Second half of FenraRaServicePlugin.restartBle: after the scan was stopped and the BLE thread
 * dropped, starts scanning again on the service instance captured at the call.
 */
public class BleRestartTask implements Runnable {
    public final FenraRaService service;

    public BleRestartTask(FenraRaService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.logLifecycle("restartBleStart", null);
        service.startBle();
    }
}
