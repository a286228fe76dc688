// Stand-in for the Huawei Mobile Services SDK, which cannot be had here (see README).
package com.huawei.hms.location;

import android.content.Intent;
import android.location.Location;
import java.util.ArrayList;
import java.util.List;

/** A geofence transition read from the extras of the intent that the geofence service fires. */
public class GeofenceData {
    /**
     * These extra keys are defined by this stub; the SDK writes and reads its transition intents
     * with keys of its own, so this parsing matches only intents built with these.
     */
    public static final String EXTRA_CONVERSION = "hms_geofence_conversion";
    public static final String EXTRA_GEOFENCE_IDS = "hms_geofence_ids";
    public static final String EXTRA_LOCATION = "hms_geofence_location";
    public static final String EXTRA_ERROR_CODE = "hms_geofence_error_code";

    private final int conversion;
    private final int errorCode;
    private final List<Geofence> geofences;
    private final Location location;

    private GeofenceData(Intent intent) {
        conversion = intent.getIntExtra(EXTRA_CONVERSION, -1);
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        location = intent.getParcelableExtra(EXTRA_LOCATION);
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids == null) {
            geofences = null;
        } else {
            geofences = new ArrayList<>();
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setUniqueId(id).build());
            }
        }
    }

    /** Null when the intent holds no transition. */
    public static GeofenceData getDataFromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_CONVERSION) || intent.hasExtra(EXTRA_ERROR_CODE))) {
            return null;
        }
        return new GeofenceData(intent);
    }

    public boolean isFailure() {
        return errorCode != 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getConversion() {
        return conversion;
    }

    public List<Geofence> getConvertingGeofenceList() {
        return geofences;
    }

    public Location getConvertingLocation() {
        return location;
    }
}
