// Stand-in for the Huawei Mobile Services SDK, which cannot be had here (see README).
// Stand-in only: the device's side that the stand-in reads. HMS Core counts as present when its package
// is installed; the advertising id and the install referrer live in one preferences file of the stand-in's
// own, which the example and the tests fill.
package com.huawei.hms.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class DeviceState {
    public static final String HMS_CORE_PACKAGE = "com.huawei.hwid";

    private DeviceState() {
    }

    public static boolean hasHmsCore(Context context) {
        try {
            context.getPackageManager().getPackageInfo(HMS_CORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("hms_stand_in_device", Context.MODE_PRIVATE);
    }

    public static void setAdvertisingId(Context context, String id, boolean limitAdTracking) {
        prefs(context).edit().putString("ad_id", id).putBoolean("limit_ad_tracking", limitAdTracking).commit();
    }

    public static void setInstallReferrer(Context context, String referrer, long clickSeconds, long installSeconds) {
        prefs(context).edit().putString("referrer", referrer).putLong("referrer_click", clickSeconds)
                .putLong("referrer_install", installSeconds).commit();
    }
}
