/*
 * Registers the HMS provider component with Obsalio only when Huawei Mobile Services report as
 * available on the device; otherwise it logs why it was skipped. The outcome of registration
 * arrives through a callback whose three branches only write info logs under the "OBSALIO" tag.
 * Nothing is retried or rethrown.
 */
package com.obsalio.nmhms

import android.content.Context
import android.util.Log
import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability
import com.obsalio.NMProvider
import com.obsalio.Obsalio
import com.obsalio.callbacks.NMProviderRegistrationCallback

class NMHMSProvider : NMProvider {

    override fun register(context: Context) {
        if (isHmsAvailable(context)) {
            // Each call that passes the availability check builds a new NMHMSProviderImpl from the
            // given context.
            Obsalio.registerProviderComponent(NMHMSProviderImpl(context), object : NMProviderRegistrationCallback {
                override fun onSuccess() {
                    Log.i("OBSALIO", "Obsalio HMS Component was initialized.")
                }

                override fun onSuccessBySwitch() {
                    Log.i(
                        "OBSALIO",
                        "Obsalio HMS Component was reselected as NMProvider. This should not happen! Please inform Obsalio Support!!"
                    )
                }

                override fun onFailure(error: String?) {
                    Log.i("OBSALIO", "Obsalio HMS Component was NOT initialized. Reason :: $error")
                }
            })
        } else
            Log.i(
                "OBSALIO",
                "Obsalio HMS Component was NOT initialized. Reason :: HuaweiMobileServices are not available on device."
            )
    }

    /**
     * A null context yields false. Otherwise only a result exactly equal to
     * ConnectionResult.SUCCESS counts as available, and every other status is treated as
     * unavailable.
     */
    private fun isHmsAvailable(context: Context?): Boolean {
        context?.let { localContext ->
            val result =
                HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(localContext)
            return result == ConnectionResult.SUCCESS
        } ?: kotlin.run {
            return false
        }
    }


}
