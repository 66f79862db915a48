package com.cydato.app.helper

import com.cydato.app.Prefs
import com.cydato.app.RukoLog
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.concurrent.thread

/**
 * Pushes on the helper's phone: an alert about the person they help (its id and rule, as the
 * alert screen's extras name them), or CLEAR when that person said it was fine.
 */
class HelperPushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Only a phone that helps someone has a device to register.
        if (Prefs(this).helpingPactId == null) return
        val app = applicationContext
        thread { runCatching { HelperLink.registerToken(app, token) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val rule = message.data["rule_id"]
        RukoLog.log("HELPER_PUSH rule=$rule")
        if (rule == "CLEAR") {
            HelperAlertNotice.clearedAt.value = System.currentTimeMillis()
            HelperAlertNotice.showClear(this)
        } else {
            HelperAlertNotice.show(this, message.data["alert_id"].orEmpty(), rule)
        }
    }
}
