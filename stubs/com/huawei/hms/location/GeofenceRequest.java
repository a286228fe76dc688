// Stand-in for the Huawei Mobile Services SDK, which cannot be had here (see README).
package com.huawei.hms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofenceRequest {
    private final List<Geofence> geofences = new ArrayList<>();

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public static final class Builder {
        private final GeofenceRequest request = new GeofenceRequest();

        /**
         * Ignored; the SDK uses it to report at once geofences already containing the device.
         */
        public Builder setInitConversions(int initConversions) {
            return this;
        }

        public Builder createGeofenceList(List<Geofence> geofences) {
            request.geofences.addAll(geofences);
            return this;
        }

        public Builder createGeofence(Geofence geofence) {
            request.geofences.add(geofence);
            return this;
        }

        public GeofenceRequest build() {
            return request;
        }
    }
}
