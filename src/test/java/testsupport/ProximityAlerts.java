package testsupport;

import android.app.PendingIntent;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The system's side of proximity alerts (the app's geofences), which Robolectric does not keep.
 * A test class that reads them registers this shadow with {@code @Config(shadows = ProximityAlerts.class)};
 * AppTest empties it before each test.
 */
@Implements(LocationManager.class)
public class ProximityAlerts extends ShadowLocationManager {
    /** Each registration: its PendingIntent and its place as "lat,lon". */
    static final List<Object[]> alerts = new ArrayList<>();

    @Implementation
    protected void addProximityAlert(double lat, double lon, float radius, long expiration, PendingIntent intent) {
        alerts.add(new Object[]{intent, lat + "," + lon});
    }

    @Implementation
    protected void removeProximityAlert(PendingIntent intent) {
        alerts.removeIf(a -> a[0].equals(intent));
    }

    /** The places of the alerts registered now, as "lat,lon". */
    public static List<String> shown() {
        List<String> places = new ArrayList<>();
        for (Object[] a : alerts)
            places.add((String) a[1]);
        return places;
    }
}
