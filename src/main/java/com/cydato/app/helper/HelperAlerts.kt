package com.cydato.app.helper

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.cydato.app.Prefs
import com.cydato.app.RukoLog
import com.cydato.engine.HelperMode
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// A detection becomes ONE request to the server's "send-alert" function.
// The helper gets a SCORE, never the picture or the reasons. `send` fires in
// auto mode, or in any mode when asked, as long as a pact is connected; a
// failure that isn't a final answer is retried through WorkManager.
object HelperAlerts {
    // State of the latest send
    enum class Delivery { SENDING, SENT, NOT_REACHED }

    // Process memory, set only by this device's send.
    @Volatile
    var delivery: Delivery? = null
        private set

    /**
     * Copy-on-write, so a listener can add or remove itself while being notified. The same lambda
     * instance is only held once.
     */
    private val listeners = CopyOnWriteArraySet<(Delivery) -> Unit>()

    // Listeners are told of each delivery transition.
    fun listen(listener: (Delivery) -> Unit) {
        listeners.add(listener)
    }

    fun stopListening(listener: (Delivery) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Runs on whichever thread calls it. SENDING reaches listeners on the caller's thread, and
     * SENT and NOT_REACHED on the alert thread.
     */
    private fun set(value: Delivery) {
        delivery = value
        listeners.forEach { it(value) }
    }

    fun send(
        context: Context,
        rule: String,
        score: Int,
        anyMode: Boolean = false,
    ) {
        val prefs = Prefs(context)
        val pact = prefs.pactId
        if ((anyMode || prefs.mode == HelperMode.AUTO) && prefs.pactConnected && pact != null) {
            // The application context, so the background thread holds no Activity.
            val app = context.applicationContext
            // Taken before the request, so a retry carries the detection time rather than the
            // retry time.
            val at = System.currentTimeMillis()
            set(Delivery.SENDING)
            // Network work stays off the caller's thread.
            thread(name = "ruko-helper-alert") {
                try {
                    post(app, pact, rule, score)
                    RukoLog.log("HELPER_ALERT_SENT rule=$rule")
                    set(Delivery.SENT)
                } catch (e: Backend.Failure) {
                    RukoLog.log("HELPER_ALERT_FAILED rule=$rule code=${e.code}")
                    set(Delivery.NOT_REACHED)
                    // Codes that handled() treats as final are not retried.
                    if (!handled(app, e.code)) {
                        // Not a final answer: retry once the network is up
                        val work =
                            OneTimeWorkRequestBuilder<HelperAlertWorker>()
                                .setInputData(
                                    workDataOf(
                                        "pact" to pact,
                                        "rule" to rule,
                                        "score" to score,
                                        "at" to at,
                                    ),
                                ).setConstraints(
                                    Constraints
                                        .Builder()
                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                        .build(),
                                ).setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                                .build()
                        // Linear backoff spaces retries 30 s, 60 s, 90 s and so on after each
                        // failure.
                        WorkManager.getInstance(app).enqueue(work)
                    }
                }
            }
        }
    }

    // Marks the latest send as delivered
    internal fun markSent() = set(Delivery.SENT)

    /**
     * Throws instead of retrying, and leaves the delivery state alone. Callers decide both.
     */
    @Throws(Backend.Failure::class)
    internal fun post(
        context: Context,
        pact: String,
        rule: String,
        score: Int,
    ): JsonObject =
        Backend.function(context, "send-alert", buildJsonObject {
            put("pact_id", pact)
            put("rule_id", rule)
            put("score", score)
        })

    /**
     * True means the code is a final answer and the alert must not be retried.
     */
    internal fun handled(
        context: Context,
        code: String,
    ): Boolean =
        when (code) {
            // The pact ended or was torn down: connectedness must not lie
            "not_paired", "not_auto", "not_found" -> {
                Prefs(context).clearPact()
                // Clearing the pact also stops later sends, because send() needs a pact id and a
                // connected pact.
                true
            }
            "too_many", "not_configured", "bad_input" -> true
            else -> false
        }
}
