/*
 * Drives the HMS provider component through its jobs the way a host app would, on a Robolectric
 * device, and prints each result instead of asserting it. AppStart.start() runs the manifest's
 * initializers, which put the component in Obsalio.component. Every later job goes through that
 * one instance, so run() stops early when none was registered. The location jobs share the host
 * object, whose inside set carries geofence state from monitoring into the transition calls. They
 * also share GeofenceService's registered map, which registered() reads after each step. Jobs that
 * answer on another thread are waited for with AppStart.await or AppStart.waitUntil.
 */
package com.obsalio.nmhms

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.huawei.hms.api.DeviceState
import com.huawei.hms.location.GeofenceData
import com.huawei.hms.location.GeofenceService
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import com.obsalio.AdIdResult
import com.obsalio.GeofenceEventType
import com.obsalio.InstallReferrerResult
import com.obsalio.LocationOperationResult
import com.obsalio.NMLogEventReportListener
import com.obsalio.Obsalio
import com.obsalio.ObsalioGeofence
import com.obsalio.ObsalioLogger
import com.obsalio.TokenResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Plays the host app on a Robolectric device and prints what each job of the HMS provider gives back.
 * Run it with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Prints info and error lines with different prefixes, so the component's own log output can
     * be told apart from the job results.
     */
    private val logger = object : ObsalioLogger {
        override fun i(message: String) = println("    log: $message")
        override fun e(message: String) = println("    error log: $message")
    }

    /** The host's side of the location jobs: keeps which geofences the device is inside and prints each event. */
    private val host = object : LocationOperationResult {
        // The component asks isGeofenceInside before it reports a transition and calls
        // markGeofenceInside or markGeofenceOutside afterwards. This set is what lets a second
        // dwell in the same geofence go unreported, and lets an exit count only after an entry
        // (see LocationTest).
        val inside = mutableSetOf<String>()
        override fun onFailure(message: String, code: String?) = println("    failure ($code): $message")
        override fun onLocationShouldBeSet(location: Location) = println("    location saved: ${location.latitude}, ${location.longitude}")
        override fun prepareLocationEvent(location: Location?) = println("    location event: ${location?.latitude}, ${location?.longitude}")
        override fun isGeofenceInside(geofenceId: String) = geofenceId in inside
        override fun markGeofenceInside(geofenceId: String) { inside += geofenceId }
        override fun markGeofenceOutside(geofenceId: String) { inside -= geofenceId }
        override fun prepareGeofenceEvent(geofenceId: String, eventType: GeofenceEventType) = println("    host got $eventType for $geofenceId")
    }

    /**
     * Flattens every registered geofence list into "id (r=radius)" entries, with the radius
     * rounded to whole metres, or gives "nothing" when no geofence is registered, as after kill.
     */
    private fun registered() = GeofenceService.getRegisteredGeofences().values.flatten()
        .joinToString { "${it.uniqueId} (r=${"%.0f".format(it.radius)})" }.ifEmpty { "nothing" }

    private fun location(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    }

    /**
     * Builds the intent a geofence broadcast would carry: the transition code, a one-element id
     * array and the location of the event.
     */
    private fun geofenceIntent(conversion: Int, id: String, at: Location) = Intent()
        .putExtra(GeofenceData.EXTRA_CONVERSION, conversion)
        .putExtra(GeofenceData.EXTRA_GEOFENCE_IDS, arrayOf(id))
        .putExtra(GeofenceData.EXTRA_LOCATION, at)

    @Test
    fun run() {
        println("J1 register at app start (HMS Core installed, androidx.startup runs the manifest's initializers)")
        // Resets the host's static state and GeofenceService's registry, installs HMS Core and
        // runs androidx.startup's provider; the registration happens inside this call.
        AppStart.start()
        println("    host holds: ${Obsalio.component?.javaClass?.name}")
        // Registration reports through Android's log, so its lines are read back from
        // Robolectric's ShadowLog rather than from a callback.
        ShadowLog.getLogs().filter { it.msg.startsWith("Obsalio HMS") }.forEach { println("    callback: ${it.msg}") }
        // Without HMS Core no component is registered (see RegistrationTest), and none of the jobs
        // below can run.
        val component = Obsalio.component ?: return

        println("J11 provider facts")
        println("    provider=${component.getProvider()} marketUrl=${component.getMarketUrl()} version=${component.getMainServiceVersionNr()}")
        // The listener overrides nothing, so any event the review request reports goes to the
        // interface's default members.
        component.requestInAppReview(Robolectric.buildActivity(Activity::class.java).get(), logger, object : NMLogEventReportListener {})

        println("J2 push token for app id 104467231")
        // The token callback comes on a background thread (PushTest checks this), so the result is
        // passed through await's latch before it is destructured.
        val (token, tokenError) = AppStart.await<Pair<String?, String?>> { done ->
            component.getDeviceToken("104467231", object : TokenResult {
                override fun onTokenReceived(token: String?, error: String?) = done(token to error)
            })
        }
        println("    token=$token error=$tokenError")

        println("J3/J4 the manifest's HMS Push service gets a new token and two pushes")
        // The service class is found the way the push SDK would find it, through the manifest's
        // intent filter for the messaging action in this package; single() throws unless exactly
        // one service matches.
        val serviceInfo = app.packageManager.queryIntentServices(
            Intent("com.huawei.push.action.MESSAGING_EVENT").setPackage(app.packageName), 0
        ).single().serviceInfo
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(serviceInfo.name) as Class<HmsMessageService>).create().get()
        val push = RemoteMessage("sender-1", mapOf("_nm" to "{\"id\":\"42\"}", "title" to "Hello"))
        val other = RemoteMessage("sender-2", mapOf("title" to "Not ours"))
        service.onNewToken("token-from-hms-push")
        service.onMessageReceived(push)
        service.onMessageReceived(other)
        // onNewToken and onMessageReceived give no callback and hand their work to another thread,
        // so the host's static token and push bundle are polled for up to 10 s.
        AppStart.waitUntil { Obsalio.token != null && Obsalio.pushBundle != null }
        println("    ${serviceInfo.name}: host token=${Obsalio.token}")
        // Only a message whose data has the "_nm" key counts as the host's push, so this should
        // print true for push and false for other.
        println("    isObsalioRemoteMsg: with _nm=${component.isObsalioRemoteMsg(push)}, without=${component.isObsalioRemoteMsg(other)}")
        println("    host push bundle: ${Obsalio.pushBundle?.let { b -> b.keySet().sorted().associateWith { b.getString(it) } }}")

        println("J5 advertising id")
        // With limit tracking off, the id is given back; getAdId answers before it returns, since
        // AdIdReferrerTest reads its result right after the call.
        DeviceState.setAdvertisingId(app, "b1e6c3a2-7d4f-4c1e-9a55-0f2d7e8c9b10", false)
        component.getAdId(app, object : AdIdResult {
            override fun onAdIdReceived(adId: String?, error: String?) = println("    adId=$adId error=$error")
        })

        println("J6 install referrer, then the same referrer again")
        // Per referrerGivesItsParamsWithTimesAndLink, the first number comes back as clickTime and
        // the second as installTime. The decoded nm_ parameters are returned next to the undecoded
        // referrerLink.
        DeviceState.setInstallReferrer(app, "nm_fid%3Df-77%26nm_campid%3D1205%26nm_source%3Dnewsletter", 1766400000, 1766400090)
        val referrer = { preUrl: String?, preClick: String? ->
            AppStart.await<Pair<Map<String, String?>?, String?>> { done ->
                component.trackInstallReferrer(app, preUrl, preClick, object : InstallReferrerResult {
                    override fun onInstallReferrerReceived(params: Map<String, String?>?, error: String?) = done(params to error)
                })
            }
        }
        val (params, referrerError) = referrer(null, null)
        println("    params=${params?.toSortedMap()} error=$referrerError")
        // Passing the first answer's referrerLink and clickTime back makes the second call see no
        // change, so it should give null params and "No change on InstallReferrer, skipping!!".
        println("    again: ${referrer(params?.get("referrerLink"), params?.get("clickTime"))}")

        println("J7 geofence monitoring: 5 geofences, limit 3, the device at Kadikoy")
        // Both fine and background location are needed; without background permission the
        // component only logs that geofences could not be added (LocationTest).
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).simulateLocation(location(40.9901, 29.0290))
        val geofences = mutableListOf(
            ObsalioGeofence("far-ankara", 39.9334, 32.8597, 500f),
            ObsalioGeofence("moda", 40.9810, 29.0260, 300f),
            ObsalioGeofence("besiktas", 41.0422, 29.0067, 400f),
            ObsalioGeofence("kadikoy", 40.9903, 29.0292, 200f),
            ObsalioGeofence("uskudar", 41.0260, 29.0150, 350f),
        )
        component.setActiveGeofenceLimit(3, logger, host)
        // Geofences are ranked by |distance to centre - radius|. Kadikoy is about 28 m off with
        // radius 200 (about 172), moda about 1.04 km off with 300 (about 740), and uskudar about
        // 4.16 km off with 350 (about 3.8 km). Besiktas is about 6.08 km off with 400 (about 5.7
        // km), and far-ankara is hundreds of km off. Kadikoy, moda and uskudar are kept, plus
        // netmeraGeofenceRequestId313, whose radius is the largest kept measure, about 3.8 km.
        component.performLocationOperations(geofences, logger, host)
        println("    registered: ${registered()}")

        println("J8 transitions: dwell in kadikoy twice, exit kadikoy, exit the controller geofence")
        val here = location(40.9903, 29.0292)
        // Code 4 twice: per LocationTest, the first reports ENTER and marks kadikoy inside, and
        // the second finds it already inside and reports nothing.
        component.handleGeofenceTransition(geofenceIntent(4, "kadikoy", here), geofences, logger, host)
        component.handleGeofenceTransition(geofenceIntent(4, "kadikoy", here), geofences, logger, host)
        // Code 2 for a geofence marked inside reports EXIT and clears the mark; an exit with no
        // earlier entry would be logged as noisy and dropped.
        component.handleGeofenceTransition(geofenceIntent(2, "kadikoy", here), geofences, logger, host)
        // Leaving netmeraGeofenceRequestId313 gives the host no event; it rebuilds monitoring
        // around the intent's location, so the set printed next is ranked from that point.
        component.handleGeofenceTransition(geofenceIntent(2, "netmeraGeofenceRequestId313", location(40.9000, 29.2000)), geofences, logger, host)
        println("    registered: ${registered()}")
        // An intent with no extras goes through the component's error handling, and what it
        // reports reaches host.onFailure.
        component.handleGeofenceTransition(Intent(), geofences, logger, host)

        println("J9 save the current location: one fresh fix")
        component.retrieveLastLocationAndSave(host)
        shadowOf(locationManager).simulateLocation(location(41.0082, 28.9784))
        // Location updates are delivered on the main looper, so it must be idled for the fix to
        // reach onLocationShouldBeSet; only this first fix is taken.
        shadowOf(Looper.getMainLooper()).idle()

        println("J10 kill")
        // Removes every registered geofence and stops location requests, so registered() should
        // print "nothing".
        component.kill()
        println("    registered: ${registered()}")
    }
}
