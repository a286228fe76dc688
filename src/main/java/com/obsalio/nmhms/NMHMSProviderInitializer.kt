/*
 * At app startup, checks whether Huawei Mobile Services report SUCCESS on the device and, only
 * then, hands an NMHMSProviderImpl built from the startup context to Obsalio for registration. The
 * registration outcome arrives through a callback that only logs under the "NMProvider" tag;
 * create returns Unit, so nothing downstream learns the result.
 */
package com.obsalio.nmhms

import android.content.Context
import android.util.Log
import androidx.startup.Initializer
import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability
import com.obsalio.NMInitializer
import com.obsalio.Obsalio
import com.obsalio.callbacks.NMProviderRegistrationCallback

class NMHMSProviderInitializer  : Initializer<Unit> {
    override fun create(context: Context) {
        if(isHmsAvailable(context)) {
           // Register HMS Provider
            Obsalio.registerProviderComponent(NMHMSProviderImpl(context),
                object: NMProviderRegistrationCallback {
                    override fun onSuccess() {
                        Log.i("NMProvider", "Obsalio HMS Component was initialized.")
                    }

                    override fun onSuccessBySwitch() {
                        Log.i("NMProvider",
                            "Obsalio HMS Component was reselected as NMProvider. This should not happen! Please inform Obsalio Support!!")
                    }

                    // A null failureMessage is concatenated into the log text as "null".
                    override fun onFailure(failureMessage: String?) {
                        Log.i("NMProvider", "Obsalio HMS Component was NOT initialized. Reason :: " + failureMessage)
                    }
                }
            )
        }
        else {
            Log.i("NMProvider", "Obsalio HMS Component was NOT initialized. Reason :: HuaweiMobileServices are not available on device.")
        }
    }

    /**
     * androidx.startup runs NMInitializer first, so Obsalio is set up before this provider
     * registers.
     */
    override fun dependencies() = mutableListOf(NMInitializer::class.java)

    /**
     * A null context skips the availability query and reports false, so no provider is registered.
     */
    private fun isHmsAvailable(context: Context?): Boolean {

        var result = false
        context?.let {
            // Any status other than ConnectionResult.SUCCESS counts as unavailable.
            result = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(it) == ConnectionResult.SUCCESS

        }
        return result
    }
}
