/*
 * Reads the install referrer from the Huawei ads install-referrer service, parses its query-style
 * string into a map and hands it to an InstallReferrerResult callback. trackInstallReferrer opens
 * a client; when setup finishes it fetches ReferrerDetails and calls shouldSkipInstallReferrer
 * against the URL and click time the caller saved before. If that check passes, it calls
 * retrieveReferrerParams to split the string. Data is delivered only when nm_fid and nm_campid are
 * present. Skips and failures deliver null with a message, and the listener ends the connection
 * after reporting.
 */
package com.obsalio.nmhms

import android.content.Context
import android.util.Log
import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient
import com.huawei.hms.ads.installreferrer.api.InstallReferrerStateListener
import com.huawei.hms.ads.installreferrer.api.ReferrerDetails
import com.obsalio.InstallReferrerResult
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

object NMInstallReferrerHelper {

    const val KEY_CAMPAIGN_NAME = "nm_campname"
    const val KEY_CAMPAIGN_ID = "nm_campid"
    const val KEY_FID = "nm_fid"
    const val KEY_SOURCE = "nm_source"

    @JvmField
    val KEY_DEEPLINK = "nm_deeplink"
    @JvmField
    val KEY_MEDIUM = "nm_medium"

    /**
     * Decodes the whole string before splitting, so an encoded & or = becomes a separator. For
     * example, "nm_fid%3D7%26nm_campid%3D3" gives {nm_fid=7, nm_campid=3}. Returns null for null
     * or empty input.
     */
    fun retrieveReferrerParams(referrer: String?): HashMap<String, String?>? {
        if(referrer.isNullOrEmpty()) {
            return null
        }
        val refParams = HashMap<String, String?>()
        val decodedReferrer: String
        try {
            decodedReferrer = URLDecoder.decode(referrer, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            return null
        }
        for (param in decodedReferrer.split("&")) {
            val chunks = param.split("=")
            // A piece without "=" maps its key to null. Only the text between the first and second
            // "=" is kept, so "a=b=c" stores a→b. A repeated key keeps its last value.
            refParams[chunks[0]] = if (chunks.size > 1) chunks[1] else null
        }
        return refParams
    }

    /**
     * Returns true, meaning skip, when the new referrer lacks a URL or click time. When nothing
     * was stored before, it never skips.
     */
    fun shouldSkipInstallReferrer(referrerUrl : String?, referrerClickTime:String?, preUrl : String?, preClickTime:String?) : Boolean {
        if(referrerUrl.isNullOrEmpty() || referrerClickTime.isNullOrEmpty()) {
            return true
        }

        if(preUrl.isNullOrEmpty()) {
            return false
        }

        // URLs are compared trimmed, but click times must match exactly. For example, stored "x "
        // with "100" against new "x" with "100" skips.
        return (preUrl.trim() == referrerUrl.trim() && !preClickTime.isNullOrEmpty() && preClickTime == referrerClickTime)
    }

    fun trackInstallReferrer(context: Context, preUrl : String?, preClickTime:String?, result : InstallReferrerResult) {
        val referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(context).build()
        try {
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK && referrerClient.isReady) {
                        // Connection established with the service for
                        // next, get details of app install from Referrer API
                        try {
                            val response: ReferrerDetails? = referrerClient.installReferrer

                            if(response == null) {
                                result.onInstallReferrerReceived(null, "InstallReferrer Response Data ws null, skipping!!")
                                referrerClient.endConnection()
                                return
                            }else {
                                // The Long click timestamp is turned into a string so it can be
                                // compared with the stored preClickTime.
                                if(shouldSkipInstallReferrer(response.getInstallReferrer(), response.referrerClickTimestampSeconds.toString(), preUrl, preClickTime)) {
                                    result.onInstallReferrerReceived(null, "No change on InstallReferrer, skipping!!")
                                    referrerClient.endConnection()
                                    return
                                }else {
                                    val retrieveReferrerParams = retrieveReferrerParams(response.installReferrer)
                                    if (retrieveReferrerParams != null && retrieveReferrerParams.containsKey(
                                            KEY_FID) && retrieveReferrerParams.containsKey(
                                            KEY_CAMPAIGN_ID)
                                    ) {
                                        // The install time comes from a second read of
                                        // installReferrer, not from response.
                                        retrieveReferrerParams["installTime"] = "${referrerClient.installReferrer.installBeginTimestampSeconds}"
                                        retrieveReferrerParams["clickTime"] = "${response.referrerClickTimestampSeconds}"
                                        retrieveReferrerParams["referrerLink"] = response.installReferrer

                                        // No return here, so the success path reaches
                                        // endConnection after the outer if.
                                        result.onInstallReferrerReceived(retrieveReferrerParams, null)
                                    }else {
                                        result.onInstallReferrerReceived(null, "InstallReferrer :: KEY_FID or KEY_CAMPAIGN_ID not found")

                                        // Ended here because the return below bypasses the
                                        // endConnection after the outer if.
                                        referrerClient.endConnection()
                                        return
                                    }
                                }
                            }

                        } catch (er: Exception) {
                            Log.e("NMInstallReferrerHelper", "ReferrerDetails are not available!")
                            // The connection is not ended in this block; the endConnection after
                            // the if/else still runs.
                            result.onInstallReferrerReceived(null, "ReferrerDetails are not available! Reason :: ${er.localizedMessage}")
                        }
                    } else {
                        result.onInstallReferrerReceived(null, "InstallReferrer service is not available. Response code :: $responseCode")
                    }
                    referrerClient.endConnection()
                }

                // A service disconnect is not reported to result.
                override fun onInstallReferrerServiceDisconnected() {}
            })
        }catch (ex : Exception) {
            // Reached when startConnection itself throws, so the listener never reports and this
            // block must end the client and report instead.
            referrerClient.endConnection()
            result.onInstallReferrerReceived(null, "Failure on InstallReferrer occurred. Reason :: ${ex.localizedMessage}")
        }
    }
}
