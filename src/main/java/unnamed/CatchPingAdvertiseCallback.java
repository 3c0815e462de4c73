/*
 * Reports whether a catch ping advertisement started. The ping's bunch number, canners, markets
 * and receiver id are passed back to logCatchPingSend, so each log line shows which ping it
 * belongs to.
 */
package unnamed;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

import com.fenrara.app.service.FenraRaService;

/**
 * Outcome of a catch ping advertisement, logged through logCatchPingSend as "advertising-started"
 * or "advertising-failed-<error code>".
 */
public class CatchPingAdvertiseCallback extends AdvertiseCallback {
    public final FenraRaService service;
    /**
     * These values only feed the send log and do not shape the advertisement.
     */
    public final int bunchNumber;
    public final int canners;
    public final int markets;
    public final int receiverId;

    public CatchPingAdvertiseCallback(FenraRaService service, int bunchNumber, int canners, int markets, int receiverId) {
        this.service = service;
        this.bunchNumber = bunchNumber;
        this.canners = canners;
        this.markets = markets;
        this.receiverId = receiverId;
    }

    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
        // Success sends the fixed status text advertising-started.
        service.logCatchPingSend("advertising-started", bunchNumber, canners, markets, receiverId);
    }

    @Override
    public void onStartFailure(int errorCode) {
        // The platform error code is added to the status, e.g. 3 gives advertising-failed-3.
        service.logCatchPingSend("advertising-failed-" + errorCode, bunchNumber, canners, markets, receiverId);
    }
}
