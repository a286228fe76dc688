package com.obsalio.nmhms

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import com.obsalio.Obsalio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NMHuaweiService: HmsMessageService() {


    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Obsalio handling runs on a new IO coroutine so the service callback returns without
        // waiting for it.
        CoroutineScope(Dispatchers.IO).launch { Obsalio.onObsalioNewToken(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        CoroutineScope(Dispatchers.IO).launch { Obsalio.onObsalioPushMessageReceived(message) }
    }
}
