// Stand-in for the host SDK com.obsalio, which cannot be had here (see README).
package com.obsalio

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle

interface NMProvider {
    fun register(context: Context)
}

interface NMProviderComponent {
    fun getDeviceToken(senderId: String, result: TokenResult)
    fun getMainServiceVersionNr(): Int
    fun getAdId(context: Context, result: AdIdResult)
    fun getBundleFromRemoteMsg(remoteMessage: Any?, result: RemoteMessageResult)
    fun isObsalioRemoteMsg(remoteMessage: Any?): Boolean
    fun trackInstallReferrer(context: Context, preUrl: String?, preClickTime: String?, result: InstallReferrerResult)
    fun performLocationOperations(configGeofenceList: List<ObsalioGeofence>, logger: ObsalioLogger, locationOperationResult: LocationOperationResult)
    fun setActiveGeofenceLimit(activeGeofenceLimit: Int, logger: ObsalioLogger, locationOperationResult: LocationOperationResult)
    fun handleGeofenceTransition(intent: Intent?, geofences: List<ObsalioGeofence>, logger: ObsalioLogger, locationOperationResult: LocationOperationResult)
    fun retrieveLastLocationAndSave(locationOperationResult: LocationOperationResult)
    fun requestInAppReview(activity: Activity, logger: ObsalioLogger, logEventReportListener: NMLogEventReportListener)
    fun getProvider(): String
    fun getMarketUrl(): String
    fun kill()
}

interface TokenResult {
    fun onTokenReceived(token: String?, error: String?)
}

interface AdIdResult {
    fun onAdIdReceived(adId: String?, error: String?)
}

interface RemoteMessageResult {
    fun onRemoteMessageParsed(from: String?, data: Bundle?, error: String?)
}

interface InstallReferrerResult {
    fun onInstallReferrerReceived(params: Map<String, String?>?, error: String?)
}

interface LocationOperationResult {
    fun onFailure(message: String, code: String?)
    fun onLocationShouldBeSet(location: Location)
    fun prepareLocationEvent(location: Location?)
    fun isGeofenceInside(geofenceId: String): Boolean
    fun markGeofenceInside(geofenceId: String)
    fun markGeofenceOutside(geofenceId: String)
    fun prepareGeofenceEvent(geofenceId: String, eventType: GeofenceEventType)
}

interface ObsalioLogger {
    fun i(message: String)
    fun e(message: String)
}

interface NMLogEventReportListener

data class ObsalioGeofence(val id: String, val latitude: Double, val longitude: Double, val radius: Float)

enum class GeofenceEventType { ENTER, EXIT }

/** The host's receiver for geofence transitions; its handling is the host's and is not rebuilt here. */
open class ObsalioGeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
