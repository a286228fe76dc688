/*
 * Implements the NMProviderComponent contract on top of Huawei services. It fetches the push token
 * and advertising ID, turns incoming HMS RemoteMessage objects into Bundles, and forwards every
 * location and geofence call to one NMLocationHelpers built from the context. Results go back
 * through the caller's callback objects rather than return values, and failures pass a null value
 * with an error string. Token and install-referrer lookups run in fire-and-forget coroutines, and
 * the companion lazily holds one shared NMAppMem.
 */
package com.obsalio.nmhms

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import com.huawei.hms.push.RemoteMessage
import com.obsalio.AdIdResult
import com.obsalio.InstallReferrerResult
import com.obsalio.LocationOperationResult
import com.obsalio.NMLogEventReportListener
import com.obsalio.NMProviderComponent
import com.obsalio.ObsalioGeofence
import com.obsalio.ObsalioLogger
import com.obsalio.RemoteMessageResult
import com.obsalio.TokenResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NMHMSProviderImpl(var context: Context) : NMProviderComponent {

    /**
     * Created once per instance. kill() forwards to its killOperations, so the helper's work is
     * stopped through this object.
     */
    private val locationHelper = NMLocationHelpers(context)

    override fun getDeviceToken(senderId: String, result: TokenResult) {
        // The Dispatchers.Default passed to launch replaces the scope's IO dispatcher, so getToken
        // runs on Default threads. The scope is not kept, so the job cannot be cancelled from
        // here.
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.Default) {
            try {
                // senderId is passed as getToken's first argument and "HCM" as its scope. A null
                // token is reported as an error string, and any exception, including one from
                // getInstance, becomes the error message instead.
                HmsInstanceId.getInstance(context).getToken(senderId, "HCM")?.also {
                    result.onTokenReceived(it, null)
                } ?: kotlin.run {
                    result.onTokenReceived(null, "Received HMS token was null")
                }
            } catch (ex: Exception) {
                val error = "Cannot retrieve HMS token. Reason :: ${ex.localizedMessage}"
                result.onTokenReceived(null, error)
            }
        }
    }

    override fun getMainServiceVersionNr(): Int {
        return 61300303
    }

    /**
     * Runs on the caller's thread with no coroutine. The ID is passed on only when limit ad
     * tracking is off. Otherwise, or when no provider is available, the callback gets null plus a
     * reason, and any thrown exception becomes the error message.
     */
    override fun getAdId(context: Context, result: AdIdResult) {
        try {
            if (AdvertisingIdClient.isAdvertisingIdAvailable(context)) {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                if (!adInfo.isLimitAdTrackingEnabled)
                    result.onAdIdReceived(adInfo.id, null)
                else
                    result.onAdIdReceived(
                        null,
                        "AdId cannot be retrieved! Reason :: Limit Ad Tracking is enabled."
                    )
            } else {
                result.onAdIdReceived(
                    null,
                    "AdId cannot be retrieved! Reason :: Advertising provider is not available."
                )
            }
        } catch (ex: Exception) {
            result.onAdIdReceived(null, "AdId cannot be retrieved! Error :: ${ex.message}")
        }
    }

    override fun getBundleFromRemoteMsg(remoteMessage: Any?, result: RemoteMessageResult) {
        // Only HMS RemoteMessage instances are parsed. Anything else, including null, gets an
        // error with a null sender and a null bundle.
        if (remoteMessage is RemoteMessage) {
            if (remoteMessage.data == null) {
                result.onRemoteMessageParsed(null, null, "Received push data is null!")
                return
            }

            // On success the sender from remoteMessage.from is passed along with the Bundle.
            val bundle = getBundleFromRemoteMessage(remoteMessage)
            result.onRemoteMessageParsed(remoteMessage.from, bundle, null)
        } else {
            result.onRemoteMessageParsed(null, null, "Remote message does not belong to HMS.")
        }
    }

    override fun isObsalioRemoteMsg(remoteMessage: Any?): Boolean {
        if (remoteMessage is RemoteMessage) {
            // A message counts as a Obsalio push only if its data map holds the "_nm" key.
            // Messages of any other type are never claimed.
            if (remoteMessage.dataOfMap.containsKey(KEY_PUSH_DATA))
                return true
        }
        return false
    }

    /**
     * Copies every entry of dataOfMap into a Bundle as string values without further parsing. For
     * example, the map {"_nm": "x", "t": "y"} yields a Bundle with those two string keys.
     */
    private fun getBundleFromRemoteMessage(remoteMessage: RemoteMessage) : Bundle{
        val tempBundle = Bundle()

        for (key in remoteMessage.dataOfMap.keys) {
            tempBundle.putString(
                key,
                remoteMessage.dataOfMap[key]
            )
        }

        return tempBundle
    }

    /**
     * As with the token call, the work runs on Dispatchers.Default in an untracked coroutine. This
     * method returns before the referrer result is delivered.
     */
    override fun trackInstallReferrer(context: Context, preUrl: String?, preClickTime: String?, result: InstallReferrerResult) {
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.Default) {
            NMInstallReferrerHelper.trackInstallReferrer(context, preUrl, preClickTime, result)
        }
    }

    override fun performLocationOperations(
        configGeofenceList: List<ObsalioGeofence>,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {
        locationHelper.performOperations(configGeofenceList, logger, locationOperationResult)
    }

    override fun setActiveGeofenceLimit(
        activeGeofenceLimit: Int,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {
        locationHelper.setActiveGeofenceLimit(
            activeGeofenceLimit,
            logger,
            locationOperationResult
        )
    }

    override fun handleGeofenceTransition(
        intent: Intent?,
        geofences: List<ObsalioGeofence>,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {
        locationHelper.handleGeofenceTransition(intent, geofences, logger, locationOperationResult)
    }

    override fun retrieveLastLocationAndSave(locationOperationResult: LocationOperationResult) {
        locationHelper.retrieveLastLocationAndSave(locationOperationResult)
    }

    override fun requestInAppReview(
        activity: Activity,
        logger: ObsalioLogger,
        logEventReportListener: NMLogEventReportListener
    ) {
        // No review flow is started and logEventReportListener is never called; only an info log
        // is written.
        logger.i("InApp Review not supported with Huawei Devices.")
    }

    override fun getProvider(): String {
        return "huawei"
    }

    /**
     * The returned prefix ends at "id=", so an identifier must be appended to it.
     */
    override fun getMarketUrl(): String {
        return "appmarket://details?id="
    }

    override fun kill() {
        locationHelper.killOperations()
    }


    companion object {
        const val KEY_PUSH_DATA = "_nm"

        /**
         * Shared by all instances. Reading it before getAppMemory has run throws
         * UninitializedPropertyAccessException, so getAppMemory is the way in.
         */
        lateinit var appMemory: NMAppMem

        /**
         * The first call builds NMAppMem from its context. Later calls return that same instance
         * and ignore the context passed in.
         */
        fun getAppMemory(context: Context): NMAppMem {
            if (!Companion::appMemory.isInitialized)
                appMemory = NMAppMem(context)
            return appMemory
        }
    }
}
