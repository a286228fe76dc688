// Stand-in for the host SDK com.obsalio, which cannot be had here (see README).
package com.obsalio

import android.content.Context
import android.os.Bundle
import androidx.startup.Initializer
import com.obsalio.callbacks.NMProviderRegistrationCallback

/** The host's entry point as the provider sees it: it keeps the registered component, the token and the last push. */
object Obsalio {
    @Volatile var isInitialized = false
    @Volatile var component: NMProviderComponent? = null
    @Volatile var token: String? = null
    @Volatile var pushBundle: Bundle? = null

    fun registerProviderComponent(component: NMProviderComponent, callback: NMProviderRegistrationCallback) {
        if (!isInitialized) {
            callback.onFailure("Obsalio is not initialized yet.")
            return
        }
        val switched = this.component != null
        this.component = component
        if (switched) callback.onSuccessBySwitch() else callback.onSuccess()
    }

    fun onObsalioNewToken(token: String) {
        this.token = token
    }

    fun onObsalioPushMessageReceived(message: Any?) {
        val component = component ?: return
        if (!component.isObsalioRemoteMsg(message)) return
        component.getBundleFromRemoteMsg(message, object : RemoteMessageResult {
            override fun onRemoteMessageParsed(from: String?, data: Bundle?, error: String?) {
                pushBundle = data
            }
        })
    }
}

/** Run by androidx.startup before the providers: marks Obsalio as set up. */
class NMInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        Obsalio.isInitialized = true
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
