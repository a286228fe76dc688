// Stand-in for the host SDK com.obsalio, which cannot be had here (see README).
package com.obsalio.callbacks

interface NMProviderRegistrationCallback {
    fun onSuccess()
    fun onSuccessBySwitch()
    fun onFailure(error: String?)
}
