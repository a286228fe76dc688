package com.obsalio.nmhms

import android.app.Application
import android.content.pm.PackageInfo
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.huawei.hms.api.DeviceState
import com.huawei.hms.location.GeofenceService
import com.obsalio.Obsalio
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts the app as Android would: androidx.startup's provider from the manifest runs the initializers. */
object AppStart {
    val context: Application get() = RuntimeEnvironment.getApplication()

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

    /** Waits for a result that a job hands back on another thread. */
    fun <T> await(job: ((T) -> Unit) -> Unit): T {
        val latch = CountDownLatch(1)
        var value: T? = null
        job { value = it; latch.countDown() }
        check(latch.await(10, TimeUnit.SECONDS)) { "no result" }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /** Waits, at most 10 s, for work that a job hands to another thread without a callback. */
    fun waitUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) Thread.sleep(10)
    }
}
