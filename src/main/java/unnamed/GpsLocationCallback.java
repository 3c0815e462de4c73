package unnamed;

import android.location.Location;
import android.util.Log;

import com.fenrara.app.service.FenraRaService;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.json.JSONObject;

/**
 * Receives the fused location fixes of FenraRaService. Per fix it stores the fix and its arrival
 * time (lastGpsLocation, lastGpsStartMillis), keeps the arrivals of the last 60 s in pendingQueue
 * (getGpsInfo's "pings60s") and hands the fix to recordFix unless a demo location is set.
 */
public class GpsLocationCallback extends LocationCallback {
    public final FenraRaService service;

    public GpsLocationCallback(FenraRaService service) {
        this.service = service;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        for (Location location : result.getLocations()) {
            long now = System.currentTimeMillis();
            // getGpsInfo reads these under the service's monitor.
            synchronized (service) {
                service.lastGpsLocation = location;
                service.lastGpsStartMillis = now;
                JSONObject ping = new JSONObject();
                try {
                    ping.put("t", now);
                } catch (Exception ignored) {}
                service.pendingQueue.addLast(ping);
                while (!service.pendingQueue.isEmpty()
                        && now - service.pendingQueue.peekFirst().optLong("t") > 60000) {
                    service.pendingQueue.pollFirst();
                }
            }
            if (service.demoLocation != null) {
                Log.d("FenraRaGPS", "Demo location set - real fix not recorded");
                continue;
            }
            service.recordFix(location, null);
        }
    }
}
