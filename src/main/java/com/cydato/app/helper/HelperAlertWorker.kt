package com.cydato.app.helper

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cydato.app.RukoLog

/**
 * Posts a queued helper alert to the backend. Incomplete or stale jobs finish without
 * posting; a backend failure finishes when [HelperAlerts.handled] accepts its code and
 * is retried otherwise.
 */
class HelperAlertWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Incomplete input can never succeed, so it finishes instead of retrying.
        val pact = inputData.getString("pact") ?: return Result.success()
        val rule = inputData.getString("rule") ?: return Result.success()
        // Jobs older than 30 * 60_000 = 1,800,000 ms are dropped. A missing "at" reads as 0 and
        // always counts as stale.
        if (System.currentTimeMillis() - inputData.getLong("at", 0L) > 30L * 60_000)
            return Result.success()
        return try {
            HelperAlerts.post(applicationContext, pact, rule, inputData.getInt("score", 0))
            RukoLog.log("HELPER_ALERT_SENT rule=$rule queued=true")
            // Only reached after post returns without throwing.
            HelperAlerts.markSent()
            Result.success()
        } catch (e: Backend.Failure) {
            if (HelperAlerts.handled(applicationContext, e.code)) Result.success() else Result.retry()
        }
    }
}
