// Stand-in for the Huawei Mobile Services SDK, which cannot be had here (see README).
package com.huawei.hms.location;

public class Geofence {
    private String uniqueId;
    private double latitude;
    private double longitude;
    private float radius;
    private long validContinueTime;
    private int conversions;
    private int notificationInterval;
    private int dwellDelayTime;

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
            geofence.validContinueTime = validContinueTime;
            return this;
        }

        public Builder setConversions(int conversions) {
            geofence.conversions = conversions;
            return this;
        }

        public Builder setNotificationInterval(int notificationInterval) {
            geofence.notificationInterval = notificationInterval;
            return this;
        }

        public Builder setDwellDelayTime(int dwellDelayTime) {
            geofence.dwellDelayTime = dwellDelayTime;
            return this;
        }

        public Geofence build() {
            return geofence;
        }
    }
}
