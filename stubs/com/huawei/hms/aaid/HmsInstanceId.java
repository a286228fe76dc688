// Stand-in for the Huawei Mobile Services SDK, which cannot be had here (see README).
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.DeviceState;
import com.huawei.hms.common.ApiException;
import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /** A token is made once per app id and kept in the app's preferences. */
    public String getToken(String appId, String scope) throws ApiException {
        if (!DeviceState.hasHmsCore(context)) {
            throw new ApiException(ConnectionResult.SERVICE_MISSING, "HMS Core is not installed");
        }
        if (appId == null || appId.trim().isEmpty()) {
            throw new ApiException(ConnectionResult.DEVELOPER_ERROR, "app id is blank");
        }
        SharedPreferences prefs = context.getSharedPreferences("hms_stand_in_push", Context.MODE_PRIVATE);
        synchronized (HmsInstanceId.class) {
            String token = prefs.getString(appId, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(appId, token).commit();
            }
            return token;
        }
    }
}
