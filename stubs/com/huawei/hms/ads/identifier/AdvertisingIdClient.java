// Stand-in for the Huawei Mobile Services SDK, which cannot be had here (see README).
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import com.huawei.hms.api.DeviceState;
import java.io.IOException;

public class AdvertisingIdClient {
    public static boolean isAdvertisingIdAvailable(Context context) {
        return DeviceState.hasHmsCore(context);
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // The SDK asks HMS Core for the id; this stub only reads what DeviceState.setAdvertisingId
        // stored.
        SharedPreferences prefs = DeviceState.prefs(context);
        String id = prefs.getString("ad_id", null);
        if (id == null) {
            throw new IOException("The device has no advertising id.");
        }
        return new Info(id, prefs.getBoolean("limit_ad_tracking", false));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
