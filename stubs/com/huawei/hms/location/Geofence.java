// Stand-in for the Huawei Mobile Services SDK, which cannot be had here (see README).
package com.huawei.hms.location;

public class Geofence {
    private String uniqueId;
    private double latitude;
    private double longitude;
    private float radius;

    public String getUniqueId() {
        return uniqueId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    /** Expiry, conversions, interval and dwell delay are taken but not evaluated: this stand-in fires no transitions. */
    public static final class Builder {
        private final Geofence geofence = new Geofence();

        public Builder setUniqueId(String uniqueId) {
            geofence.uniqueId = uniqueId;
            return this;
        }

        public Builder setRoundArea(double latitude, double longitude, float radius) {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        public Builder setValidContinueTime(long validContinueTime) {
            return this;
        }

        public Builder setConversions(int conversions) {
            return this;
        }

        public Builder setNotificationInterval(int notificationInterval) {
            return this;
        }

        public Builder setDwellDelayTime(int dwellDelayTime) {
            return this;
        }

        public Geofence build() {
            return geofence;
        }
    }
}
