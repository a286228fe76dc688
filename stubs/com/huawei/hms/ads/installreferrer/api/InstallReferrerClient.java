// Stand-in for the Huawei Mobile Services SDK, which cannot be had here (see README).
package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;
import android.content.SharedPreferences;
import com.huawei.hms.api.DeviceState;

public class InstallReferrerClient {
    private final Context context;
    private boolean ready;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Connects when HMS Core is on the device and tells the listener at once. */
    public void startConnection(InstallReferrerStateListener listener) {
        // The listener is called synchronously within this call, and
        // onInstallReferrerServiceDisconnected is never called, whereas the SDK binds to the HMS
        // Core service and reports setup later.
        ready = DeviceState.hasHmsCore(context);
        listener.onInstallReferrerSetupFinished(ready ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    public boolean isReady() {
        return ready;
    }

    /** The device's referrer, or null when none is set. */
    public ReferrerDetails getInstallReferrer() {
        if (!ready) {
            throw new IllegalStateException("InstallReferrerClient is not connected.");
        }
        SharedPreferences prefs = DeviceState.prefs(context);
        String referrer = prefs.getString("referrer", null);
        if (referrer == null) {
            return null;
        }
        return new ReferrerDetails(referrer, prefs.getLong("referrer_click", 0), prefs.getLong("referrer_install", 0));
    }

    public void endConnection() {
        ready = false;
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;

        private InstallReferrerResponse() {
        }
    }
}
