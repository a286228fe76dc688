/*
 * Tests geofence monitoring, transitions, saving the location and kill on the component that
 * AppStart registers, with both location permissions granted before each test. The host object
 * records every callback in the test's lists and keeps the inside set that the component reads and
 * writes during transitions. Fixes are fed through Robolectric's location manager and delivered by
 * idling the main looper. Registered geofences are read back from GeofenceService. From home, near
 * is about 111 m away, here 0 m, mid about 5.6 km and far about 70 km.
 */
package com.obsalio.nmhms

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.huawei.hms.location.Geofence
import com.huawei.hms.location.GeofenceData
import com.huawei.hms.location.GeofenceRequest
import com.huawei.hms.location.GeofenceService
import com.huawei.hms.location.LocationServices
import com.obsalio.GeofenceEventType
import com.obsalio.LocationOperationResult
import com.obsalio.NMProviderComponent
import com.obsalio.Obsalio
import com.obsalio.ObsalioGeofence
import com.obsalio.ObsalioLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * Info and error lines go to one list, so assertions on logs do not depend on the level used.
     */
    private val logs = mutableListOf<String>()
    private val failures = mutableListOf<String>()
    private val saved = mutableListOf<Location>()
    private val events = mutableListOf<String>()
    /**
     * Shared with the component through the isGeofenceInside and mark callbacks; it decides
     * whether an ENTER or an EXIT gets reported.
     */
    private val inside = mutableSetOf<String>()

    private val logger = object : ObsalioLogger {
        override fun i(message: String) { logs += message }
        override fun e(message: String) { logs += message }
    }
    private val host = object : LocationOperationResult {
        override fun onFailure(message: String, code: String?) { failures += message }
        override fun onLocationShouldBeSet(location: Location) { saved += location }
        override fun prepareLocationEvent(location: Location?) {}
        override fun isGeofenceInside(geofenceId: String) = geofenceId in inside
        override fun markGeofenceInside(geofenceId: String) { inside += geofenceId }
        override fun markGeofenceOutside(geofenceId: String) { inside -= geofenceId }
        override fun prepareGeofenceEvent(geofenceId: String, eventType: GeofenceEventType) { events += "$eventType $geofenceId" }
    }

    private lateinit var component: NMProviderComponent
    private val home = location(41.0, 29.0)
    private val geofences = mutableListOf(
        ObsalioGeofence("far", 41.5, 29.5, 100f),
        ObsalioGeofence("near", 41.001, 29.0, 50f),
        ObsalioGeofence("mid", 41.05, 29.0, 100f),
        ObsalioGeofence("here", 41.0, 29.0, 100f),
    )

    private fun location(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    }

    /**
     * simulateLocation only queues the fix; idling the main looper delivers it to any listener the
     * component registered.
     */
    private fun fix(location: Location) {
        shadowOf(AppStart.context.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun registered() = GeofenceService.getRegisteredGeofences().values.flatten()

    /**
     * The vararg ids go in as an array extra, and every transition carries home as its location.
     */
    private fun transition(conversion: Int, vararg ids: String) = component.handleGeofenceTransition(
        Intent().putExtra(GeofenceData.EXTRA_CONVERSION, conversion).putExtra(GeofenceData.EXTRA_GEOFENCE_IDS, ids)
            .putExtra(GeofenceData.EXTRA_LOCATION, home), geofences, logger, host)

    @Before
    fun startWithLocationPermissions() {
        AppStart.start()
        shadowOf(AppStart.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        component = Obsalio.component!!
    }

    @Test
    fun monitoringRegistersTheNearestGeofencesAndTheController() {
        fix(home)
        component.setActiveGeofenceLimit(2, logger, host)
        // 96 is outside 1..95 and is rejected with a log line, so the limit stays 2.
        component.setActiveGeofenceLimit(96, logger, host)
        component.performLocationOperations(geofences, logger, host)
        assertEquals(listOf(home), saved)
        assertTrue("Geofence active limit must be between 1 and 95" in logs)
        val ids = registered().map { it.uniqueId }
        // Nearness is |distance to centre - radius|: "near" (about 111 m - 50) before "here" (|0 - 100|).
        assertEquals(listOf("netmeraGeofenceRequestId313", "near", "here"), ids)
        // The controller reaches as far as the farthest kept geofence by that measure.
        assertEquals(100f, registered().first().radius, 0.01f)
    }

    @Test
    fun monitoringWaitsForOneFixAndReplacesOldGeofences() {
        // Before any fix nothing is registered; monitoring waits, and the first fix completes the
        // pending request.
        component.performLocationOperations(listOf(ObsalioGeofence("old", 41.0, 29.0, 10f)), logger, host)
        assertTrue(registered().isEmpty())
        fix(home)
        assertEquals(listOf("old"), registered().map { it.uniqueId })
        // flat, with radius 0, is dropped and old is replaced. With no limit set here, all four
        // remaining geofences are registered without a controller, and the location still reaches
        // the host only once.
        component.performLocationOperations(mutableListOf(ObsalioGeofence("flat", 41.0, 29.0, 0f)) + geofences, logger, host)
        assertEquals(listOf("far", "here", "mid", "near"), registered().map { it.uniqueId }.sorted())
        assertEquals(listOf(home), saved)
    }

    @Test
    fun monitoringStopsWithoutBackgroundPermission() {
        fix(home)
        component.performLocationOperations(geofences.subList(0, 1), logger, host)
        shadowOf(AppStart.context).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Without background permission the new list is not added, and the earlier registration of
        // far stays.
        component.performLocationOperations(geofences, logger, host)
        assertEquals(listOf("far"), registered().map { it.uniqueId })
        assertTrue("Geofences could not be added. Check for background permissions." in logs)
    }

    @Test
    fun addFailureReportsTheStringOfItsCode() {
        // Ten geofences from another request are registered first, so those ten plus up to 95 kept
        // here exceed the 100 that the failure message names.
        val others = GeofenceRequest.Builder().createGeofenceList(
            (1..10).map { Geofence.Builder().setUniqueId("other$it").setRoundArea(0.0, 0.0, 1f).build() }).build()
        LocationServices.getGeofenceService(AppStart.context).createGeofenceList(others, null)
        fix(home)
        component.setActiveGeofenceLimit(95, logger, host)
        component.performLocationOperations((1..96).map { ObsalioGeofence("g$it", 41.0, 29.0, 10f) }.toMutableList(), logger, host)
        // The failure text carries the service's message and its code as a string.
        assertTrue(failures.contains("Add Geofence failure. Too many geofences: the app may register 100 geofences at most. code:10205"))
    }

    @Test
    fun transitionsSendEnterOnceAndExitOnlyAfterEnter() {
        // An EXIT with nothing marked inside is logged as noisy and dropped; the first dwell gives
        // ENTER, the second gives nothing, and the last EXIT clears the mark.
        transition(2, "near")
        transition(4, "near")
        transition(4, "near")
        transition(2, "near")
        assertEquals(listOf("ENTER near", "EXIT near"), events)
        assertTrue("Noisy EXIT ignored for id = near" in logs)
        assertTrue(inside.isEmpty())
        // Each handled transition also hands the intent's location to the host.
        assertEquals(home, saved.last())
    }

    @Test
    fun controllerExitRebuildsMonitoring() {
        component.setActiveGeofenceLimit(1, logger, host)
        // With limit 1, leaving the controller rebuilds monitoring around the intent's location
        // (home, since no fix was simulated). That leaves the controller plus the nearest
        // geofence, near, and the controller's own exit gives the host no event.
        transition(2, "netmeraGeofenceRequestId313")
        assertEquals(listOf("netmeraGeofenceRequestId313", "near"), registered().map { it.uniqueId })
        assertTrue(events.isEmpty())
    }

    @Test
    fun transitionErrorPaths() {
        // A null intent, an intent with an error code, and one with no geofence ids each reach
        // onFailure with their own message, in this order.
        component.handleGeofenceTransition(null, geofences, logger, host)
        component.handleGeofenceTransition(Intent().putExtra(GeofenceData.EXTRA_ERROR_CODE, 10200), geofences, logger, host)
        transition(4)
        assertEquals(listOf("Cannot handle geofence event", "Geofence transition failure! :: 10200",
            "Geofence transition failure! Reason: No matching geofence!"), failures)
    }

    @Test
    fun savingTheLocationTakesOneFixAndDropsFaultyOnes() {
        // Only the first fix after a request is saved: 42.0 arrives after 41.0 was taken, and 95.0
        // lies outside the latitude range -90..90, so it is dropped.
        component.retrieveLastLocationAndSave(host)
        fix(location(41.0, 29.0))
        fix(location(42.0, 29.0))
        component.retrieveLastLocationAndSave(host)
        fix(location(95.0, 29.0))
        assertEquals(listOf(41.0), saved.map { it.latitude })
    }

    @Test
    fun killRemovesEveryGeofenceAndStopsLocationRequests() {
        fix(home)
        component.performLocationOperations(geofences, logger, host)
        // After kill the geofences are gone and a new save request gets no fix, so saved still
        // holds only the first location.
        component.kill()
        assertTrue(registered().isEmpty())
        component.retrieveLastLocationAndSave(host)
        fix(location(42.0, 29.0))
        assertEquals(listOf(home), saved)
    }
}
