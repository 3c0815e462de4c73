/*
 * Forwards BLE scan results to the service. Each result that has a scan record goes to
 * processServiceData with its address, name and RSSI. Batched results take the same path one by
 * one, and a scan failure goes to logcat and the lifecycle log.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import com.fenrara.app.service.FenraRaService;

import java.util.List;

/**
 * Scan callback of FenraRaService.startBle: each result with a scan record goes to
 * processServiceData(mac, name, rssi, record). A failed scan is logged to the lifecycle log.
 */
public class BleScanCallback extends ScanCallback {
    public final FenraRaService service;

    public BleScanCallback(FenraRaService service) {
        this.service = service;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Results without a scan record are dropped before the device is read.
        if (result.getScanRecord() == null) return;
        BluetoothDevice device = result.getDevice();
        String name = null;
        // Without permission the name stays null, and the result is still forwarded.
        try {
            name = device.getName();
        } catch (SecurityException e) {
            Log.w("FenraRaBLE", "No permission for device name", e);
        }
        service.processServiceData(device.getAddress(), name, result.getRssi(), result.getScanRecord());
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            // Replaying through onScanResult gives batch results the same record check and name
            // handling.
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.e("FenraRaBLE", "Scan failed: " + errorCode);
        // The error code is stored as text in the lifecycle entry.
        service.logLifecycle("scanFailed", String.valueOf(errorCode));
    }
}
