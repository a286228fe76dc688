/*
 * Checks the advertising-id and install-referrer jobs: the component's answers with HMS Core
 * present or missing, the helper's error messages, and the helper's parsing and skip rules called
 * directly. Each test resets the app with AppStart.start, optionally without HMS Core, and sets
 * device data through DeviceState before each call. Both local helpers read the callback result
 * straight after the call, so they assume the job answers before it returns.
 */
package com.obsalio.nmhms

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import com.huawei.hms.api.DeviceState
import com.obsalio.AdIdResult
import com.obsalio.InstallReferrerResult
import com.obsalio.Obsalio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdIdReferrerTest {

    private fun adId(component: com.obsalio.NMProviderComponent): Pair<String?, String?> {
        var got: Pair<String?, String?>? = null
        component.getAdId(AppStart.context, object : AdIdResult {
            override fun onAdIdReceived(adId: String?, error: String?) { got = adId to error }
        })
        // Throws if getAdId has not called back by the time it returns, which fails the test.
        return got!!
    }

    /** Runs the helper the component hands the job to; null when it never answers. */
    private fun referrer(context: Context, preUrl: String? = null, preClick: String? = null): Pair<Map<String, String?>?, String?>? {
        var got: Pair<Map<String, String?>?, String?>? = null
        NMInstallReferrerHelper.trackInstallReferrer(context, preUrl, preClick, object : InstallReferrerResult {
            override fun onInstallReferrerReceived(params: Map<String, String?>?, error: String?) { got = params to error }
        })
        return got
    }

    @Test
    fun adIdIsGivenWhenLimitTrackingIsOff() {
        AppStart.start()
        DeviceState.setAdvertisingId(AppStart.context, "ad-1", false)
        assertEquals("ad-1" to null, adId(Obsalio.component!!))
    }

    @Test
    fun adIdErrorsGiveNullIdAndTheReason() {
        AppStart.start(withHmsCore = false)
        // Without HMS Core nothing is registered, so the component is built by hand.
        assertEquals(null to "AdId cannot be retrieved! Reason :: Advertising provider is not available.", adId(NMHMSProviderImpl(AppStart.context)))
        AppStart.installHmsCore()
        val component = NMHMSProviderImpl(AppStart.context)
        // With HMS Core present but no id set, the reason differs from the missing-provider case.
        assertEquals(null to "AdId cannot be retrieved! Error :: The device has no advertising id.", adId(component))
        DeviceState.setAdvertisingId(AppStart.context, "ad-1", true)
        // An id is set, but with limit tracking on the result is still a null id.
        assertEquals(null to "AdId cannot be retrieved! Reason :: Limit Ad Tracking is enabled.", adId(component))
    }

    @Test
    fun referrerGivesItsParamsWithTimesAndLink() {
        AppStart.start()
        // The referrer is stored encoded; 1700 comes back as clickTime, 1800 as installTime, and
        // referrerLink keeps the string undecoded.
        DeviceState.setInstallReferrer(AppStart.context, "nm_fid%3Df1%26nm_campid%3D7%26nm_source%3Dweb", 1700, 1800)
        val (params, error) = AppStart.await<Pair<Map<String, String?>?, String?>> { done ->
            Obsalio.component!!.trackInstallReferrer(AppStart.context, null, null, object : InstallReferrerResult {
                override fun onInstallReferrerReceived(params: Map<String, String?>?, error: String?) = done(params to error)
            })
        }
        assertNull(error)
        assertEquals(
            mapOf("nm_fid" to "f1", "nm_campid" to "7", "nm_source" to "web", "installTime" to "1800", "clickTime" to "1700",
                "referrerLink" to "nm_fid%3Df1%26nm_campid%3D7%26nm_source%3Dweb"), params)
    }

    @Test
    fun referrerErrorPaths() {
        AppStart.start(withHmsCore = false)
        // Without HMS Core the referrer service answers with a non-OK response code, which is put
        // into the message.
        assertEquals(null to "InstallReferrer service is not available. Response code :: 1", referrer(AppStart.context))
        val failing = object : ContextWrapper(AppStart.context) {
            // Any exception on the way is caught, and its message is reported as the reason.
            override fun getPackageManager(): PackageManager = throw SecurityException("no access")
        }
        assertEquals(null to "Failure on InstallReferrer occurred. Reason :: no access", referrer(failing))
        AppStart.installHmsCore()
        // With HMS Core installed but no referrer stored, there is no response data.
        assertEquals(null to "InstallReferrer Response Data ws null, skipping!!", referrer(AppStart.context))
        DeviceState.setInstallReferrer(AppStart.context, "nm_fid=f1&nm_campid=7", 1700, 1800)
        // The previous link padded with spaces, together with the same click time, still counts as
        // no change.
        assertEquals(null to "No change on InstallReferrer, skipping!!", referrer(AppStart.context, " nm_fid=f1&nm_campid=7 ", "1700"))
        DeviceState.setInstallReferrer(AppStart.context, "nm_fid=f1&nm_source=web", 1700, 1800)
        // Both nm_fid and nm_campid must be present; nm_fid with nm_source is not enough.
        assertEquals(null to "InstallReferrer :: KEY_FID or KEY_CAMPAIGN_ID not found", referrer(AppStart.context))
    }

    @Test
    fun referrerRules() {
        // The string is URL-decoded once and split on & and =; a part with no = maps to null.
        assertEquals(mapOf("nm_fid" to "1", "nm_campid" to "2", "x" to null),
            NMInstallReferrerHelper.retrieveReferrerParams("nm_fid%3D1%26nm_campid%3D2%26x"))
        // An empty referrer gives null, not an empty map.
        assertNull(NMInstallReferrerHelper.retrieveReferrerParams(""))

        // Arguments are (new link, new click time, previous link, previous click time); a null new
        // link skips.
        assertTrue(NMInstallReferrerHelper.shouldSkipInstallReferrer(null, "1700", null, null))
        // With no previous values, or with either value changed, the referrer is processed; only
        // an unchanged link and click time skip.
        assertFalse(NMInstallReferrerHelper.shouldSkipInstallReferrer("a=1", "1700", null, null))
        assertFalse(NMInstallReferrerHelper.shouldSkipInstallReferrer("a=1", "1700", "a=1", "1600"))
        assertFalse(NMInstallReferrerHelper.shouldSkipInstallReferrer("a=1", "1700", "a=2", "1700"))
        assertTrue(NMInstallReferrerHelper.shouldSkipInstallReferrer("a=1", "1700", "a=1", "1700"))
    }
}
