/*
 * Tests the push side of the component: device tokens from HmsInstanceId, the manifest's HMS
 * messaging service, and how remote messages are recognised and turned into Bundles. token() waits
 * through AppStart.await and also records which thread ran the callback. parse() reads its
 * callback straight after the call, so it assumes getBundleFromRemoteMsg answers synchronously.
 */
package com.obsalio.nmhms

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import com.obsalio.Obsalio
import com.obsalio.RemoteMessageResult
import com.obsalio.TokenResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private fun token(component: com.obsalio.NMProviderComponent, appId: String) =
        AppStart.await<Triple<String?, String?, Thread>> { done ->
            component.getDeviceToken(appId, object : TokenResult {
                override fun onTokenReceived(token: String?, error: String?) = done(Triple(token, error, Thread.currentThread()))
            })
        }

    private fun parse(message: Any?): Triple<String?, Bundle?, String?> {
        var parsed: Triple<String?, Bundle?, String?>? = null
        Obsalio.component!!.getBundleFromRemoteMsg(message, object : RemoteMessageResult {
            override fun onRemoteMessageParsed(from: String?, data: Bundle?, error: String?) { parsed = Triple(from, data, error) }
        })
        return parsed!!
    }

    @Test
    fun tokenForTheAppIdArrivesOnABackgroundThread() {
        AppStart.start()
        // HmsInstanceId keeps one token per app id in the app's preferences, so later calls for
        // this id give the same token.
        val (token, error, thread) = token(Obsalio.component!!, "104467231")
        assertNotNull(token)
        assertNull(error)
        // The callback must not run on the main looper's thread.
        assertNotSame(Looper.getMainLooper().thread, thread)
    }

    @Test
    fun tokenErrorsGiveNullTokenAndTheReason() {
        AppStart.start(withHmsCore = false)
        // Without HMS Core getToken throws; the component is built by hand because nothing is
        // registered.
        val noHms = token(NMHMSProviderImpl(AppStart.context), "104467231")
        assertNull(noHms.first)
        assertTrue(noHms.second!!.startsWith("Cannot retrieve HMS token. Reason :: "))
        AppStart.start()
        // A blank app id also throws, even with HMS Core present, and the reason follows the same
        // prefix.
        val blank = token(Obsalio.component!!, " ")
        assertNull(blank.first)
        assertTrue(blank.second!!.startsWith("Cannot retrieve HMS token. Reason :: "))
    }

    @Test
    fun manifestServiceHandsTokenAndPushToTheHost() {
        AppStart.start()
        val info = AppStart.context.packageManager.queryIntentServices(
            Intent("com.huawei.push.action.MESSAGING_EVENT").setPackage(AppStart.context.packageName), 0
        ).single().serviceInfo
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(info.name) as Class<HmsMessageService>).create().get()
        service.onNewToken("new-token")
        service.onMessageReceived(RemoteMessage("sender", mapOf("_nm" to "{}", "title" to "Hi")))
        // The service gives no callback, so the host's static fields are polled.
        AppStart.waitUntil { Obsalio.token != null && Obsalio.pushBundle != null }
        assertEquals("new-token", Obsalio.token)
        assertEquals("Hi", Obsalio.pushBundle!!.getString("title"))
    }

    @Test
    fun onlyHmsMessagesWithNmDataAreReadAsObsalioPushes() {
        AppStart.start()
        val component = Obsalio.component!!
        val push = RemoteMessage("sender", mapOf("_nm" to "{}", "title" to "Hi"))
        assertTrue(component.isObsalioRemoteMsg(push))
        assertFalse(component.isObsalioRemoteMsg(RemoteMessage("sender", mapOf("title" to "Hi"))))
        // Only an HMS RemoteMessage whose data has _nm counts; a Bundle is not one.
        assertFalse(component.isObsalioRemoteMsg(Bundle()))

        val (from, bundle, error) = parse(push)
        assertEquals("sender", from)
        // The Bundle holds exactly the data map's keys, and from is the message's sender.
        assertEquals(setOf("_nm", "title"), bundle!!.keySet())
        assertEquals("Hi", bundle.getString("title"))
        assertNull(error)
        // Null data and a non-RemoteMessage argument each give null from and data, each with its
        // own error.
        assertEquals(Triple(null, null, "Received push data is null!"), parse(RemoteMessage("sender", null)))
        assertEquals(Triple(null, null, "Remote message does not belong to HMS."), parse("not a push"))
    }
}
