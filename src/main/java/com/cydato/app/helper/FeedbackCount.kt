/*
 * Queues one background delivery of a feedback answer through WorkManager, handing the rule, the
 * answer and the enqueue time to FeedbackCountWorker as input data.
 */
package com.cydato.app.helper

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Fire-and-forget count of a feedback answer. The work is queued to run once a network is
 * available, with exponential backoff; a failure to enqueue is swallowed.
 */
object FeedbackCount {
    fun send(context: Context, rule: String, answer: String) {
        if (!Backend.configured) return   // no endpoint: dormant by design, not an error
        val request = OneTimeWorkRequestBuilder<FeedbackCountWorker>()
            .setInputData(workDataOf("rule" to rule, "answer" to answer, "at" to System.currentTimeMillis()))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        // Errors from getting WorkManager or enqueuing are ignored, so recording feedback never
        // throws to the caller.
        runCatching { WorkManager.getInstance(context).enqueue(request) }
    }
}
