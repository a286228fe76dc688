package com.obsalio.nmhms

import android.content.Context
import android.content.pm.PackageInfo
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.huawei.hms.api.DeviceState
import com.huawei.hms.location.GeofenceService
import com.obsalio.Obsalio
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android would: androidx.startup's provider from the manifest runs the initializers. */
object AppStart {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun installHmsCore() {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = DeviceState.HMS_CORE_PACKAGE })
    }

    fun start(withHmsCore: Boolean = true) {
        Obsalio.isInitialized = false
        Obsalio.component = null
        Obsalio.token = null
        Obsalio.pushBundle = null
        GeofenceService.getRegisteredGeofences().clear()
        // AppInitializer is a process-wide singleton; a new app start gets a new one.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        if (withHmsCore) installHmsCore()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }
}
