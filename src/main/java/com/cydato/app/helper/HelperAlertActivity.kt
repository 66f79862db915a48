package com.cydato.app.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.cydato.app.AppLanguage
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.ui.RukoTheme
import kotlin.concurrent.thread
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Full-screen alert shown to a helper, also over the lock screen. It reports to the
 * backend that the alert was seen or acted on, and lets the helper either dial the
 * person being helped or dismiss the alert.
 */
class HelperAlertActivity : ComponentActivity() {
    companion object {
        private const val EXTRA_ALERT = "alert_id"
        private const val EXTRA_RULE = "rule_id"
        private const val EXTRA_CALL_NOW = "call_now"

        fun intent(context: Context, alertId: String, ruleId: String?, callNow: Boolean = false): Intent =
            Intent(context, HelperAlertActivity::class.java)
                .putExtra(EXTRA_ALERT, alertId)
                .putExtra(EXTRA_RULE, ruleId)
                .putExtra(EXTRA_CALL_NOW, callNow)

        /** Maps a rule id to the reason text shown on the alert screen. */
        fun reasonFor(ruleId: String?): Int? = when (ruleId) {
            "OFF" -> R.string.helper_reason_off
            "R1" -> R.string.helper_reason_r1
            "R2" -> R.string.helper_reason_r2
            "R3" -> R.string.helper_reason_r3
            "R4" -> R.string.helper_reason_r4
            "R6" -> R.string.helper_reason_r6
            "R7" -> R.string.helper_reason_r7
            "R8" -> R.string.helper_reason_r8
            "DEMO" -> R.string.helper_reason_demo
            "TEST" -> R.string.helper_reason_test
            else -> null
        }
    }

    override fun attachBaseContext(base: Context) = super.attachBaseContext(AppLanguage.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases get the same
        // effect from the window flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // A missing alert id becomes "", which makes mark() skip every backend report for this
        // screen.
        val alertId = intent.getStringExtra(EXTRA_ALERT) ?: ""
        val ruleId = intent.getStringExtra(EXTRA_RULE)

        // Reported before the quick-action branch, so tapping the notification's call action
        // reports both "seen" and "called".
        mark(alertId, "seen")
        val prefs = Prefs(this)
        val helpingNumber = prefs.helpingNumber
        // Skip the confirm screen entirely for the notification's own quick-action button.
        if (intent.getBooleanExtra(EXTRA_CALL_NOW, false)) {
            HelperAlertNotice.cancel(this)
            mark(alertId, "called")
            // ACTION_DIAL only opens the dialer with the number filled in. A missing number or a
            // failed launch is swallowed and the screen still finishes.
            helpingNumber?.let { runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it"))) } }
            finish()
            return
        }
        val name = prefs.helpingName ?: getString(R.string.helper_alert_someone)
        val number = prefs.helpingNumber
        // A clear at or after this moment marks the open screen as cleared.
        val openedAtMillis = System.currentTimeMillis()
        setContent {
            val clearedAt by HelperAlertNotice.clearedAt.collectAsState()
            RukoTheme {
                // clearedAt starts at 0, so a fresh screen is not cleared. If opened at 1000, a
                // clear stamped 1000 or later flips it to cleared.
                val cleared = clearedAt >= openedAtMillis
                val reason = reasonFor(ruleId)?.let { stringResource(it, name) }
                HelperAlertScreen(
                    name = name,
                    reason = reason,
                    onCall = {
                        HelperAlertNotice.cancel(this)
                        mark(alertId, "called")
                        number?.let { runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it"))) } }
                        finish()
                    },
                    onLater = { HelperAlertNotice.cancel(this); finish() },
                    cleared = cleared
                )
            }
        }
    }

    /** Reports the alert's status to the backend in the background; failures are ignored. */
    fun mark(alertId: String, status: String) {
        if (alertId.isBlank()) return
        // The background thread holds the application context rather than this activity, so
        // finishing the screen does not cut the report short.
        val app = applicationContext
        // Fire-and-forget: there is no retry, and errors from the call are dropped.
        thread { runCatching { Backend.rpc(app, "mark_alert", buildJsonObject { put("p_alert", alertId); put("p_status", status) }) } }
    }
}
