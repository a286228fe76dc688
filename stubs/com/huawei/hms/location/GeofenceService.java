// Stand-in for the Huawei Mobile Services SDK, which cannot be had here (see README).
package com.huawei.hms.location;

import android.app.PendingIntent;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the device's geofences per PendingIntent, 100 at most in all. */
public class GeofenceService {
    private static final int MAX_GEOFENCES = 100;
    private static final int GEOFENCE_TOO_MANY_GEOFENCES = 10205;
    private static final Map<PendingIntent, List<Geofence>> REGISTERED = new LinkedHashMap<>();

    GeofenceService() {
    }

    /** Stand-in only: what is registered now, for the example and the tests. */
    public static Map<PendingIntent, List<Geofence>> getRegisteredGeofences() {
        return REGISTERED;
    }

    public Task<Void> createGeofenceList(GeofenceRequest request, PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            int total = request.getGeofences().size();
            for (List<Geofence> geofences : REGISTERED.values()) {
                total += geofences.size();
            }
            if (total > MAX_GEOFENCES) {
                return Task.failure(new ApiException(GEOFENCE_TOO_MANY_GEOFENCES, "more than " + MAX_GEOFENCES + " geofences"));
            }
            REGISTERED.computeIfAbsent(pendingIntent, key -> new ArrayList<>()).addAll(request.getGeofences());
            return Task.success(null);
        }
    }

    public Task<Void> deleteGeofenceList(PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            REGISTERED.remove(pendingIntent);
            return Task.success(null);
        }
    }
}
