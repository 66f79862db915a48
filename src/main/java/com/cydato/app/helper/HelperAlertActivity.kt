/*
 * Shows a helper alert as a full-screen activity that can appear over the lock screen and wake the
 * display. onCreate reads the alert and rule ids from the launching intent and reports "seen"
 * through mark(). It then either dials at once (a call-now launch) or renders HelperAlertScreen.
 * While the screen is open it watches HelperAlertNotice.clearedAt, and a clear stamped at or after
 * the opening time switches the screen to its all-clear treatment. Both buttons cancel the alert
 * notification and finish the activity; calling also reports "called" and opens the dialer with
 * the stored helping number.
 */
package com.cydato.app.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cydato.app.AppLanguage
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.ui.RukoTheme
import com.cydato.app.ui.buttonShape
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

        /**
         * Builds the launch intent; a null ruleId is stored as a null extra and read back as null,
         * and callNow defaults to false so only the notification's call action sets it.
         */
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

    /**
     * Routes the base context through AppLanguage.wrap before the activity uses it, so string
     * lookups here, including the reasonFor texts, go through the wrapped context.
     */
    override fun attachBaseContext(base: Context) = super.attachBaseContext(AppLanguage.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases need the
        // equivalent window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // A missing alert id becomes blank, which mark() skips, so no status is reported for it; a
        // missing rule id stays null and gives no reason line.
        val alertId = intent.getStringExtra(EXTRA_ALERT) ?: ""
        val ruleId = intent.getStringExtra(EXTRA_RULE)

        // Reported on every launch, before the call-now branch, so a call-now launch sends "seen"
        // and then "called" on two separate threads whose arrival order this code does not fix.
        mark(alertId, "seen")
        val prefs = Prefs(this)
        val helpingNumber = prefs.helpingNumber
        // Skip the confirm screen entirely for the notification's own quick-action button.
        if (intent.getBooleanExtra(EXTRA_CALL_NOW, false)) {
            HelperAlertNotice.cancel(this)
            mark(alertId, "called")
            // ACTION_DIAL only opens the dialer with the number filled in and places no call;
            // runCatching drops the failure when no app handles it, and a null number skips
            // dialing while the activity still finishes.
            helpingNumber?.let { runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it"))) } }
            finish()
            return
        }
        val name = prefs.helpingName ?: getString(R.string.helper_alert_someone)
        // A clear at or after this moment marks the open screen as cleared.
        val openedAtMillis = System.currentTimeMillis()
        setContent {
            // Collecting the flow recomposes the screen whenever a new clear time is published.
            val clearedAt by HelperAlertNotice.clearedAt.collectAsState()
            RukoTheme {
                // Example: for a screen opened at 1,000 ms, a clear stamped 1,500 turns it teal,
                // while one stamped 900 came before the opening and is ignored; the initial 0
                // never counts.
                val cleared = clearedAt >= openedAtMillis
                // The reason string is formatted with the helper's name; an unknown rule id gives
                // null and the extra line is left out.
                val reason = reasonFor(ruleId)?.let { stringResource(it, name) }
                HelperAlertScreen(
                    name = name,
                    reason = reason,
                    onCall = {
                        HelperAlertNotice.cancel(this)
                        mark(alertId, "called")
                        helpingNumber?.let { runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it"))) } }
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
        val app = applicationContext
        // Captures the application context so the worker thread does not keep the activity alive
        // after finish(); any exception from the backend call is dropped.
        thread { runCatching { Backend.rpc(app, "mark_alert", buildJsonObject { put("p_alert", alertId); put("p_status", status) }) } }
    }
}

/**
 * Full-screen alert shown to the helper. Two treatments: red for concerns,
 * teal for "all clear".
 */
@Composable
fun HelperAlertScreen(
    name: String,
    reason: String?,         // optional extra line; null shows nothing
    onCall: () -> Unit,
    onLater: () -> Unit,
    cleared: Boolean = false // true → all-clear treatment
) {
    // Teal for all-clear, danger red otherwise; the same colour is reused as the text colour of
    // the white main button.
    val tone = if (cleared) R.color.teal_700 else R.color.danger

    // SpaceBetween pushes the text block to the top and the buttons to the bottom of the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(tone))
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Column {
            Spacer(Modifier.height(32.dp))
            Text(
                text = if (cleared) stringResource(R.string.helper_clear_title)
                       else stringResource(R.string.helper_alert_title, name),
                color = Color.White,
                style = MaterialTheme.typography.headlineLarge
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = if (cleared) stringResource(R.string.helper_clear_body, name)
                       else stringResource(R.string.helper_alert_body, name),
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge
            )
            // The reason and advice lines appear only while the alert is still open; the all-clear
            // view shows just its title and body.
            if (!cleared && reason != null) {
                Spacer(Modifier.height(12.dp))
                Text(text = reason, color = Color.White,
                    style = MaterialTheme.typography.bodyLarge)
            }
            if (!cleared) {
                Spacer(Modifier.height(12.dp))
                Text(text = stringResource(R.string.helper_alert_advice),
                    color = Color.White, style = MaterialTheme.typography.bodyLarge)
            }
        }

        Column {
            // The two branches swap which action gets the large filled button: dismiss when
            // cleared, call otherwise.
            if (cleared) {
                // All clear: dismissing is the main action, calling is secondary
                Button(
                    onClick = onLater,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                    shape = buttonShape, // global button shape
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White, contentColor = colorResource(tone)
                    )
                ) { Text(stringResource(R.string.helper_alert_later),
                    style = MaterialTheme.typography.titleMedium) }

                TextButton(
                    onClick = onCall,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                ) { Text(stringResource(R.string.helper_alert_call, name), color = Color.White,
                    style = MaterialTheme.typography.labelLarge) }
            } else {
                Button(
                    onClick = onCall,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                    shape = buttonShape, // global button shape
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White, contentColor = colorResource(tone)
                    )
                ) { Text(stringResource(R.string.helper_alert_call, name),
                    style = MaterialTheme.typography.titleMedium) }

                TextButton(
                    onClick = onLater,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                ) { Text(stringResource(R.string.helper_alert_later), color = Color.White,
                    style = MaterialTheme.typography.labelLarge) }
            }
        }
    }
}
