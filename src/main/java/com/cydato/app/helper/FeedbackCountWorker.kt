/*
 * Runs one queued feedback delivery: it reads the rule, answer and enqueue time, posts them to the
 * feedback function through Backend.function, and maps the outcome to a WorkManager result.
 * Success ends the work, including when the input is unusable or too old. Retry hands control back
 * to the backoff set at enqueue time.
 */
package com.cydato.app.helper

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cydato.app.RukoLog
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Delivers one feedback count. Every failure is retried except bad_input and not_configured,
 * which are final. */
class FeedbackCountWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Missing input can never succeed, so returning success ends the work instead of retrying
        // it.
        val rule = inputData.getString("rule") ?: return Result.success()
        val answer = inputData.getString("answer") ?: return Result.success()
        // A count that has waited more than a day is dropped.
        if (System.currentTimeMillis() - inputData.getLong("at", 0L) > 24 * 60 * 60 * 1000) return Result.success()
        return try {
            // Blocking network call; CoroutineWorker runs doWork off the main thread, as Backend
            // requires.
            Backend.function(applicationContext, "feedback", buildJsonObject {
                put("rule_id", rule)
                put("answer", answer)
                put("app_version", "2.0-lite")
                put("edition", "lite")
            })
            RukoLog.log("FEEDBACK_COUNT_SENT rule=$rule answer=$answer")
            Result.success()
        } catch (e: Backend.Failure) {
            RukoLog.log("FEEDBACK_COUNT_FAILED ${e.code}")
            // A malformed request or a missing endpoint will not change on retry.
            if (e.code != "bad_input" && e.code != "not_configured") Result.retry() else Result.success()
        }
    }
}
