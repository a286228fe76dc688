/*
 * Checks what app start leaves in the host's static Obsalio state. With HMS Core installed, an
 * NMHMSProviderImpl is registered; without it, none is; calling NMHMSProvider.register again
 * registers a fresh instance. Results are read from Obsalio's fields and from Android log lines
 * captured by ShadowLog.
 */
package com.obsalio.nmhms

import com.obsalio.Obsalio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    @Test
    fun appStartRegistersTheHmsComponentWithTheHost() {
        AppStart.start()
        assertTrue(Obsalio.component is NMHMSProviderImpl)
        assertTrue(logged("Obsalio HMS Component was initialized."))
    }

    @Test
    fun withoutHmsCoreNothingIsRegistered() {
        // Initialization still counts as done; only the component is missing, and the reason is
        // logged.
        AppStart.start(withHmsCore = false)
        assertTrue(Obsalio.isInitialized)
        assertNull(Obsalio.component)
        assertTrue(logged("Reason :: HuaweiMobileServices are not available on device."))
    }

    @Test
    fun registerByHandRegistersAgainBySwitch() {
        AppStart.start()
        val first = Obsalio.component
        // A second register replaces the component with a new instance instead of keeping the
        // first.
        NMHMSProvider().register(AppStart.context)
        assertTrue(Obsalio.component is NMHMSProviderImpl && Obsalio.component !== first)
        assertTrue(logged("reselected as NMProvider"))
    }

    @Test
    fun providerFacts() {
        AppStart.start()
        val component = Obsalio.component!!
        assertEquals("huawei", component.getProvider())
        assertEquals("appmarket://details?id=", component.getMarketUrl())
        assertEquals(61300303, component.getMainServiceVersionNr())
    }
}
