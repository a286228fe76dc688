/*
 * Keeps the geofences registered with the Huawei location kit in step with a list of
 * ObsalioGeofence objects, and turns geofence transitions into ENTER and EXIT events on a
 * LocationOperationResult. A caller starts a rebuild with performOperations. That call makes sure
 * a location is known (cached, last known, or one fresh fix), checks background permission,
 * deletes every geofence tied to the shared PendingIntent and then adds the nearest geofences
 * again. When the list is longer than the active limit, an extra controller geofence around the
 * device is added, and leaving it makes handleGeofenceTransition start the same rebuild. The
 * cached lastLocation is shared by sorting, controller sizing and transition handling, and each
 * accepted fix updates it.
 */
package com.obsalio.nmhms

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Looper
import android.text.TextUtils
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.huawei.hmf.tasks.OnCompleteListener
import com.huawei.hmf.tasks.Task
import com.huawei.hms.common.ApiException
import com.huawei.hms.location.FusedLocationProviderClient
import com.huawei.hms.location.Geofence
import com.huawei.hms.location.GeofenceData
import com.huawei.hms.location.GeofenceRequest
import com.huawei.hms.location.GeofenceService
import com.huawei.hms.location.LocationCallback
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationResult
import com.huawei.hms.location.LocationServices
import com.obsalio.GeofenceEventType
import com.obsalio.LocationOperationResult
import com.obsalio.ObsalioGeofence
import com.obsalio.ObsalioGeofenceReceiver
import com.obsalio.ObsalioLogger
import java.util.Collections

class NMLocationHelpers(private val context: Context) {
    /**
     * Upper bound on geofences registered in one list, not counting the controller;
     * setActiveGeofenceLimit may change it to any value from 1 to 95.
     */
    private val DEFAULT_ACTIVE_GEOFENCE_LIMIT: Int = 90

    /**
     * 2 * 10000 = 20000, passed to setNotificationInterval for every non-controller geofence.
     */
    private val NOTIFICATION_RESPONSIVENESS = 2 * 10000
    /**
     * 20000 ms, the time a device must stay inside before the dwell conversion fires, which
     * handleGeofenceTransition reports as ENTER.
     */
    private val LOITERING_DELAY = 2 * 10000

    /**
     * Unique id of the controller geofence. Exiting it triggers a full rebuild in
     * handleGeofenceTransition. A ObsalioGeofence with this id would be treated as the controller.
     */
    private val OBSALIO_CONTROLLER_GEOFENCE_REQUEST_ID = "netmeraGeofenceRequestId313"

    /**
     * Last accepted fix. It must be non-null before sorting or building a controller; once set,
     * startHuaweiLocation reuses it instead of asking for a new one.
     */
    private var lastLocation: Location? = null
    /**
     * Set to true by performOperations; continueWithAddRemove only deletes and re-adds geofences
     * while it is true.
     */
    private var shouldUpdateGeofences: Boolean = false
    private var activeGeofenceLimit: Int = DEFAULT_ACTIVE_GEOFENCE_LIMIT

    /**
     * Intervals in milliseconds for the request in requestLocationUpdates;
     * retrieveLastLocationAndSave does not set them.
     */
    private val UPDATE_INTERVAL: Long = 10000
    private val FASTEST_INTERVAL: Long = 2000
    /**
     * Null if creation in init threw or after killOperations succeeds; every use goes through ?.,
     * so location calls are then skipped without notice.
     */
    private var client: FusedLocationProviderClient? = null

    /**
     * Created once and used both to register and to delete geofences, so deleteGeofenceList
     * removes the geofences this class added with it; transition broadcasts go to
     * ObsalioGeofenceReceiver through it.
     */
    private var pendingIntentGeofence: PendingIntent? = null

    /**
     * Persists whether a controller geofence was registered by the last oversized addGeofences
     * call.
     */
    private var nmAppMem: NMAppMem = NMAppMem(context)

    /**
     * Appended to the generic error text when an add or remove fails with an exception other than
     * ApiException, so the two failures carry different codes.
     */
    private val addGeofenceToSystemErrorCode = "01_hms"
    private val removeGeofencesFromSystemErrorCode = "02_hms"

    init {
        // Both Exception and Error are caught, so a missing or failing location kit leaves client
        // and pendingIntentGeofence null instead of failing construction.
        try {
            client = LocationServices.getFusedLocationProviderClient(context)
            // Fixed request code 313 and an explicit receiver Intent identify the PendingIntent;
            // with FLAG_UPDATE_CURRENT a matching existing one is reused with its extras replaced.
            pendingIntentGeofence = PendingIntent.getBroadcast(
                context,
                313,
                Intent(context, ObsalioGeofenceReceiver::class.java),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
    }

    // Called when last location is null: gets a location once, then continues with geofence monitoring.
    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates(
        geofenceList: List<ObsalioGeofence>,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {
        // The callback removes itself on its first result, so this yields one fix despite the 10 s
        // interval and 2 s fastest interval. The fix is saved, reported as a location event, and
        // then the add/remove flow resumes with the same list.
        val locReq = LocationRequest.create()
        locReq.interval = UPDATE_INTERVAL
        locReq.fastestInterval = FASTEST_INTERVAL
        locReq.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        client?.requestLocationUpdates(
            locReq,
            object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // Removing first keeps further results of this request from running the
                    // add/remove flow again.
                    client?.removeLocationUpdates(this)
                    setAndSaveLastLocation(locationResult.lastLocation, locationOperationResult)
                    locationOperationResult.prepareLocationEvent(locationResult.lastLocation)
                    continueWithAddRemove(geofenceList, logger, locationOperationResult)
                }
            },
            Looper.myLooper()
        )
    }

    /**
     * Background location is a separate permission only from Android Q, so callers check the SDK
     * level before calling this.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun doesHaveBackgroundLocationPermission(): Boolean {
        val resultBackground = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        return resultBackground == PackageManager.PERMISSION_GRANTED
    }

    private fun continueWithAddRemove(
        geofences: List<ObsalioGeofence>,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {
        // Below Q the check is skipped. When it fails only an error is logged;
        // locationOperationResult is not notified and no geofence is touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!doesHaveBackgroundLocationPermission()) {
                logger.e("Geofences could not be added. Check for background permissions.")
                return
            }
        }

        // Removal always comes before adding, so the old and new lists are never registered
        // together. Adding runs only if deletion succeeded; an empty list therefore just clears
        // every geofence registered through pendingIntentGeofence.
        if (shouldUpdateGeofences) {
            // Remove all geofences and create them again.
            removeGeofencesFromSystem(
                {
                    if (it.isSuccessful) {
                        // Request success, Add new geofences.
                        if (!geofences.isEmpty())
                            addGeofences(geofences, logger, locationOperationResult)
                    }
                },
                logger, locationOperationResult
            )
        }
    }

    // Called after monitoring a geofence transition event.
    fun handleGeofenceTransition(
        intent: Intent?,
        geofences: List<ObsalioGeofence>,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {
        val geofencingEvent: GeofenceData? = GeofenceData.getDataFromIntent(intent)

        // Each of the three checks reports through onFailure with its own code (null,
        // transitionError, transitionNoMatch) and returns before lastLocation or any
        // inside/outside state changes.
        if (geofencingEvent == null) {
            locationOperationResult.onFailure("Cannot handle geofence event", null)
            return
        }
        if (geofencingEvent.isFailure) {
            val errorCode = geofencingEvent.errorCode
            val errorMessage = "Geofence transition failure! :: $errorCode"
            locationOperationResult.onFailure(errorMessage, "transitionError")
            return
        }

        val triggeringGeofences = geofencingEvent.convertingGeofenceList
        if (triggeringGeofences == null || triggeringGeofences.isEmpty()) {
            val errorMessage = "Geofence transition failure! Reason: No matching geofence!"
            locationOperationResult.onFailure(errorMessage, "transitionNoMatch")
            return
        }

        /*
         * Update lastLocation
         */
        setAndSaveLastLocation(geofencingEvent.convertingLocation, locationOperationResult)

        // Get the transition type.
        val geofenceTransition = geofencingEvent.conversion

        // Only the two conversions registered in addGeofences are handled; any other value passes
        // the when without an event. The event location was saved above, so a rebuild triggered
        // here sorts around where the transition happened.
        when (geofenceTransition) {
            // Dwell
            4 -> {
                // Dwell is reported as ENTER. Marking the id inside before preparing the event
                // means a repeated dwell for the same id is dropped until an EXIT marks it
                // outside.
                for (geofence in triggeringGeofences) {
                    // Noisy ENTER and EXIT events may occur. Send event only there are no ENTERs before corresponding EXIT
                    if (!locationOperationResult.isGeofenceInside(geofence.uniqueId)) {
                        logger.i("Send geofence ENTER event for id = ${geofence.uniqueId}")
                        locationOperationResult.markGeofenceInside(geofence.uniqueId)
                        locationOperationResult.prepareGeofenceEvent(
                            geofence.uniqueId,
                            GeofenceEventType.ENTER
                        )
                    }
                }
            }
            // Exit
            2 -> {
                // Whether the geofence list needs to be recreated
                var shouldUpdateGeofences = false
                // Example: triggers [controller, A, B] with only A inside give one EXIT for A, a
                // logged noisy exit for B, and a rebuild because of the controller. The controller
                // id itself never produces an event.
                for (geofence in triggeringGeofences) {
                    // Detect if exit is interest of the SDK and if so, recreate geofence list.
                    if (TextUtils.equals(geofence.uniqueId, OBSALIO_CONTROLLER_GEOFENCE_REQUEST_ID)) {
                        // Delete all geofences. Then recreate them.
                        shouldUpdateGeofences = true
                        logger.i("Exited controller region. Restarting geofence monitoring!")
                        continue
                    }

                    // Noisy ENTER and EXIT events may occur. Send event only there is a corresponding ENTER before EXIT.
                    if (locationOperationResult.isGeofenceInside(geofence.uniqueId)) {
                        logger.i("Send geofence EXIT event for id = ${geofence.uniqueId}")
                        locationOperationResult.prepareGeofenceEvent(
                            geofence.uniqueId,
                            GeofenceEventType.EXIT
                        )
                        locationOperationResult.markGeofenceOutside(geofence.uniqueId)
                    } else {
                        logger.i("Noisy EXIT ignored for id = ${geofence.uniqueId}")
                    }
                }

                // The rebuild starts only after every triggering geofence is processed, so this
                // transition's EXIT events are prepared first. performOperations reuses the
                // lastLocation just saved, so the new nearest set and controller centre on where
                // the device left the old controller.
                if (shouldUpdateGeofences) {
                    performOperations(
                        geofences, logger, locationOperationResult
                    )
                }
            }
        }
    }

    // Requests a single high accuracy location update and saves it.
    @SuppressLint("MissingPermission")
    fun retrieveLastLocationAndSave(
        locationOperationResult: LocationOperationResult
    ) {
        // Error is caught separately so that a missing location-kit class is reported with its own
        // code, hmsLocationClassMissing, instead of propagating.
        try {
            // No interval is set and the callback removes itself on the first result, so one fix
            // is saved; unlike the performOperations path, no location event is prepared and no
            // geofence is touched.
            val locReq = LocationRequest.create()
            locReq.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            client?.requestLocationUpdates(
                locReq,
                object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult) {
                        client?.removeLocationUpdates(this)
                        setAndSaveLastLocation(locationResult.lastLocation, locationOperationResult)
                    }
                },
                Looper.myLooper()
            )
        } catch (e: Error) {
            // missing hms location class
            locationOperationResult.onFailure(
                "java.lang.NoClassDefFoundError: Failed resolution of: Lcom/huawei/hms/location/LocationRequest",
                "hmsLocationClassMissing"
            )
        } catch (e: Exception) {
            // A null exception message is replaced, so onFailure always receives text.
            locationOperationResult.onFailure(e.message ?: "undefined exception", "hmsInitException")
        }
    }

    fun performOperations(
        configGeofenceList: List<ObsalioGeofence>,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {
        // The flag is set before starting so the rebuild in continueWithAddRemove runs once a
        // location is known; it stays true, so each later continueWithAddRemove call also
        // rebuilds.
        shouldUpdateGeofences = true
        startHuaweiLocation(configGeofenceList, logger, locationOperationResult)
    }

    fun killOperations() {
        // Deletes every geofence registered through pendingIntentGeofence and, only on success,
        // drops client, after which location requests through client are skipped. No logger or
        // result is passed, so a failure is reported nowhere.
        removeGeofencesFromSystem({
            if (it.isSuccessful)
                client = null
        }, null, null)
    }

    private fun startHuaweiLocation(
        configGeofenceList: List<ObsalioGeofence>,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {
        // Three routes to a location: the cached one goes straight on; otherwise the system's last
        // known location is used if non-null; if that is null, one fresh fix is requested. Only
        // the cached route skips prepareLocationEvent, and a getLastLocation failure reports code
        // lastLocation and stops the rebuild.
        if (lastLocation == null) {
            val lastLocReq: Task<Location>? = client?.getLastLocation()
            lastLocReq?.addOnSuccessListener { location: Location? ->
                if (location != null) {
                    setAndSaveLastLocation(location, locationOperationResult)
                    locationOperationResult.prepareLocationEvent(lastLocation)
                    continueWithAddRemove(configGeofenceList, logger, locationOperationResult)
                } else {
                    requestLocationUpdates(
                        configGeofenceList, logger, locationOperationResult
                    )
                }
            }?.addOnFailureListener { e ->
                locationOperationResult.onFailure(
                    "Last location cannot be retrieved. Reason :: ${e.localizedMessage}",
                    "lastLocation"
                )
            }
        } else {
            continueWithAddRemove(configGeofenceList, logger, locationOperationResult)
        }
    }

    private fun addGeofences(
        geofenceList: List<ObsalioGeofence>,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {
        // Sorting works in place on the caller's list, nearest first, so subList keeps the closest
        // geofences. Example: 120 geofences and limit 90 keep the 90 nearest, add a controller
        // sized from them and record the outcome in nmAppMem; with 90 or fewer no controller is
        // added and the stored value is left as it was.
        var geofencesToAdd = geofenceList
        sortGeofencesAccordingToTheDistanceToLastLocation(geofencesToAdd, locationOperationResult)
        if (geofencesToAdd.size > activeGeofenceLimit) {
            logger.i("Select nearest $activeGeofenceLimit regions among total ${geofencesToAdd.size} regions.")
            geofencesToAdd = geofencesToAdd.subList(0, activeGeofenceLimit)
            // Create a controller geofence (aka regional geofence) - a geofence that covers other geofence objects.
            val internalGeofencingRequest =
                createControllerGeofence(geofencesToAdd, locationOperationResult)
            // Null only when lastLocation is unknown; then no controller is registered and false
            // is stored. The controller goes in its own request, sent before the main list.
            if (internalGeofencingRequest != null) {
                addGeofenceToSystem(
                    internalGeofencingRequest,
                    true, logger, locationOperationResult
                )
                nmAppMem.putHasControllerGeofence(true)
            } else {
                nmAppMem.putHasControllerGeofence(false)
            }
        }

        val tempGeofenceList: ArrayList<Geofence> = ArrayList()
        // Each geofence uses the ObsalioGeofence id as its unique id, which
        // handleGeofenceTransition reads back as uniqueId; conversions 6 cover exit and dwell, the
        // two branches handled there.
        for (nmGeofence in geofencesToAdd) {
            // Skip geofences without a positive radius.
            if (nmGeofence.radius <= 0f) {
                continue
            }
            // Build the geofence.
            val geofence: Geofence = Geofence.Builder()
                // Set the request ID of the geofence. This id is returned when monitoring event is triggered.
                .setUniqueId(nmGeofence.id)
                // Set the circular region of this geofence.
                .setRoundArea(nmGeofence.latitude, nmGeofence.longitude, nmGeofence.radius)
                // Set the expiration duration of the geofence. This geofence gets automatically
                // removed after this period of time, currently as -1, geofence does not expire.
                .setValidContinueTime(-1)
                // Set the geofence Conversion types to listen (exit and dwell)
                .setConversions(6)
                // Set the time duration by which you would like to get a callback on a geofence event even if the interval is not crossed.
                .setNotificationInterval(NOTIFICATION_RESPONSIVENESS)
                // Set the time in milliseconds you want to set to check if someone is continuously in the geofence.
                .setDwellDelayTime(LOITERING_DELAY)
                // Create the geofence.
                .build()
            tempGeofenceList.add(geofence)
        }
        if (tempGeofenceList.size == 0) {
            return
        }

        // Specify geofence conversions and geofences to add
        val geofencingRequest = GeofenceRequest.Builder()
            // Set the initial conversion to listen to (dwell).
            .setInitConversions(4)
            // Add the geofences.
            .createGeofenceList(tempGeofenceList)
            // Create the geofence request.
            .build()

        // Success or failure arrives later through the listeners in addGeofenceToSystem, not as a
        // result to this method's caller.
        addGeofenceToSystem(
            geofencingRequest,
            false, logger, locationOperationResult
        )
    }

    // Create a controller geofence (aka regional geofence) - a geofence that covers other geofence objects.
    private fun createControllerGeofence(
        geofencesToAdd: List<ObsalioGeofence>,
        locationOperationResult: LocationOperationResult
    ): GeofenceRequest? {
        // Without a location the controller has no centre, so failure is reported and null
        // returned; addGeofences then stores false.
        if (lastLocation == null) {
            locationOperationResult.onFailure(
                "Controller region cannot be created because location is not known!",
                null
            )
            return null
        }
        // The controller is centred on lastLocation and listens for exit only, so leaving it means
        // the device moved beyond the area the nearest set was chosen for.
        var radius = Float.MIN_VALUE
        // Find the most distant geofence to consider it as the regional geofence.
        for (geofence in geofencesToAdd) {
            val tempLoc = Location("")
            tempLoc.latitude = geofence.latitude
            tempLoc.longitude = geofence.longitude
            // The radius becomes the largest |distance to centre - radius| over the kept
            // geofences. Example: a centre 1500 m away with radius 200 gives 1300, one 400 m away
            // with radius 100 gives 300, so the controller radius is 1300 m.
            val distance = (Math.abs(lastLocation!!.distanceTo(tempLoc) - geofence.radius))
            if (distance > radius) {
                radius = distance
            }
        }

        // Build a geofence that covers other geofence objects.
        val geofence = Geofence.Builder()
            // Set the request ID of the geofence. This id is returned when monitoring event is triggered.
            .setUniqueId(OBSALIO_CONTROLLER_GEOFENCE_REQUEST_ID)
            // Set the circular region of this geofence.
            .setRoundArea(
                lastLocation!!.latitude,
                lastLocation!!.longitude, radius
            )
            // Set the expiration duration of the geofence. This geofence gets automatically
            // removed after this period of time, currently as -1, geofence does not expire.
            .setValidContinueTime(-1)
            // Set the geofence Conversion type to listen (exit)
            .setConversions(2)
            // Create the geofence.
            .build()

        // Create a request for the Geofence service with the created geofence.
        return GeofenceRequest.Builder() // Set the initial conversion to listen to (dwell).
            .setInitConversions(4)
            // Add the geofence.
            .createGeofence(geofence)
            // Create the geofence request.
            .build()
    }

    private fun sortGeofencesAccordingToTheDistanceToLastLocation(
        obsalioGeofences: List<ObsalioGeofence>,
        locationOperationResult: LocationOperationResult
    ) {

        // Without a location the list stays in caller order and failure is reported; addGeofences
        // still truncates it, so the kept subset is then the first entries.
        if (lastLocation == null) {
            locationOperationResult.onFailure(
                "Geofence regions cannot be sorted because location is not known!",
                null
            )
            return
        }

        Collections.sort(obsalioGeofences, Comparator { lhs: ObsalioGeofence, rhs: ObsalioGeofence ->
            val locLhs = Location("")
            locLhs.latitude = lhs.latitude
            locLhs.longitude = lhs.longitude
            val locRhs = Location("")
            locRhs.latitude = rhs.latitude
            locRhs.longitude = rhs.longitude
            // The key is |distance to centre - radius|, the distance to the circle's edge whether
            // the device is inside or outside. Example: centre 800 m away with radius 300 gives
            // 500; centre 100 m away with radius 400 gives 300 and sorts first.
            val distanceLhs = Math.abs(lastLocation!!.distanceTo(locLhs) - lhs.radius)
            val distanceRhs = Math.abs(lastLocation!!.distanceTo(locRhs) - rhs.radius)
            if (distanceLhs > distanceRhs)
                1
            else if (distanceLhs < distanceRhs)
                -1
            else
                0
        })
    }

    private fun setAndSaveLastLocation(
        lastLocation: Location?,
        locationOperationResult: LocationOperationResult
    ) {
        // Null and out-of-range fixes are ignored silently, keeping the previous lastLocation and
        // skipping onLocationShouldBeSet. Example: latitude 95.0 returns at the first check.
        if (lastLocation != null) {
            // discard faulty locations
            if (lastLocation.latitude < -90.0 || lastLocation.latitude > 90.0) {
                return
            }
            if (lastLocation.longitude < -180.0 || lastLocation.longitude > 180.0) {
                return
            }
            // The parameter shadows the field, hence this.
            this.lastLocation = lastLocation
            locationOperationResult.onLocationShouldBeSet(lastLocation)
        }
    }

    @SuppressLint("MissingPermission")
    private fun addGeofenceToSystem(
        geofencingRequest: GeofenceRequest,
        control: Boolean,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {
        try {
            // The service is fetched on each call rather than taken from client, so adding does
            // not depend on client. Results arrive through the listeners; only exceptions thrown
            // while sending reach the catch below.
            val geoClient: GeofenceService = LocationServices.getGeofenceService(context)
            geoClient
                .createGeofenceList(geofencingRequest, pendingIntentGeofence)
                .addOnSuccessListener {
                    logger.i(
                        if (control) "Control geofence was added!" else "New geofence list was added to the OS."
                    )
                }
                .addOnFailureListener { e: Exception ->
                    var errorMessage =
                        context.getString(R.string.obsalio_geo_unknown_error) + " code:" + addGeofenceToSystemErrorCode + ", " + e.javaClass.simpleName
                    // An ApiException's status code replaces the generic text with
                    // getErrorString's message; other exceptions keep the generic text with
                    // addGeofenceToSystemErrorCode and the exception class name.
                    if (e is ApiException) {
                        errorMessage = getErrorString(context, e.statusCode)
                        logger.e("Geofences could not be added. Check for background permissions.\n$errorMessage")
                    } else {
                        logger.e("Geofences could not be added. \n ${e.localizedMessage}")
                    }
                    locationOperationResult.onFailure(
                        "Add Geofence failure. $errorMessage",
                        "addGeofence"
                    )
                }
        } catch (e: Exception) {

            // Uses its own code, addGeofenceException, apart from addGeofence used for a failure
            // reported by the service.
            val errorMessage = "Geofence monitoring cannot be started.\n${e.localizedMessage}"
            locationOperationResult.onFailure(
                "Add Geofence exception was caught. $errorMessage",
                "addGeofenceException"
            )
        }
    }

    private fun removeGeofencesFromSystem(
        completeListener: OnCompleteListener<Void>,
        logger: ObsalioLogger?,
        locationOperationResult: LocationOperationResult?
    ) {
        try {
            // The OnCompleteListener runs on success and on failure, so callers check
            // isSuccessful; the failure listener below additionally logs and reports. logger and
            // locationOperationResult are nullable so killOperations can pass null.
            val client: GeofenceService = LocationServices.getGeofenceService(context)
            client
                .deleteGeofenceList(pendingIntentGeofence)
                .addOnCompleteListener(completeListener)
                .addOnFailureListener { e: Exception ->
                    var errorMessage =
                        context.getString(R.string.obsalio_geo_unknown_error) + " code:" + removeGeofencesFromSystemErrorCode + ", " + e.javaClass.simpleName
                    if (e is ApiException) {
                        errorMessage = getErrorString(context, e.statusCode)
                        logger?.e("Geofence monitoring cannot be removed. \n$errorMessage")
                    } else {
                        logger?.e("Geofence monitoring cannot be removed. \n$e")
                    }
                    locationOperationResult?.onFailure(
                        "Geofence removing was failed. $errorMessage",
                        "removeGeofence"
                    )
                }
        } catch (e: Exception) {
            val errorMessage = "Geofence monitoring cannot be removed. \n${e.localizedMessage}"
            locationOperationResult?.onFailure(
                "Geofence removing was failed. $errorMessage",
                "removeGeofenceException"
            )
        }
    }

    fun setActiveGeofenceLimit(
        activeGeofenceLimit: Int,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {
        // Bounds are inclusive: 1 and 95 are accepted, while 0 or 96 is logged and the current
        // limit, 90 by default, is kept. A new value applies from the next addGeofences call;
        // registered geofences stay as they are until then.
        if (activeGeofenceLimit < 1 || activeGeofenceLimit > 95) {
            logger.i("Geofence active limit must be between 1 and 95")
        } else {
            this.activeGeofenceLimit = activeGeofenceLimit
        }
    }

    private fun getErrorString(context: Context, errorCode: Int): String {

        // Codes 10201, 10202 and 10204 share one message. Known codes get the status code
        // appended; an unknown code returns the plain unknown-error text without it.
        return when (errorCode) {
            10200 -> context.getString(R.string.nmhms_geo_not_available) + " code:" + errorCode
            10201 -> context.getString(R.string.nmhms_geo_too_many_pending_intents) + " code:" + errorCode
            10202 -> context.getString(R.string.nmhms_geo_too_many_pending_intents) + " code:" + errorCode
            10204 -> context.getString(R.string.nmhms_geo_too_many_pending_intents) + " code:" + errorCode
            10205 -> context.getString(R.string.nmhms_geo_too_many_geofences) + " code:" + errorCode
            else -> context.getString(R.string.nmhms_geo_unknown_error)
        }
    }
}
