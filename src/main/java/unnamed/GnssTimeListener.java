package unnamed;

import android.location.Location;
import android.location.LocationListener;

import com.fenrara.app.service.FenraRaService;

/**
 * Listens to the platform GPS provider only for the satellite time of its fixes: each fix's time
 * goes to lastStopMillis, which getGpsInfo answers as "true_sat_time".
 */
public class GnssTimeListener implements LocationListener {
    public final FenraRaService service;

    public GnssTimeListener(FenraRaService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        service.lastStopMillis = location.getTime();
    }
}
