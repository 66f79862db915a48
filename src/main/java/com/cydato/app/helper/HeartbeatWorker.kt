/*
 * A WorkManager job sends a liveness ping for this device's pact and checks whether a watched pact
 * has gone quiet. `schedule` queues the unique periodic work. Each run of `doWork` calls `ping`
 * and then `check`. Both post to the backend's "heartbeat" function and differ only in the pact id
 * and "action" they send. `check` keeps its state in `Prefs`: `helperStaleNotifiedFor` stores the
 * `last_seen` text of the silence it has already reported. `ping` is public, so code outside this
 * worker can call it directly.
 */
package com.cydato.app.helper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.RukoLog
import com.cydato.app.ui.MainActivity
import com.cydato.engine.HelperMode
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Periodic liveness ping for the pact.
 *
 * Two independent duties, each guarded by its own try so a crash in one can't stop
 * the other:
 *  1. Ping — only while this device is a connected helper in AUTO mode.
 *  2. Check — if a pact this user watches has gone silent for longer than [SILENT_MS],
 *     notify the user exactly once per stale episode. Fresh again → re-arms for the
 *     next episode.
 *
 * Always reports success, so a failing offline ping is never retried.
 */
class HeartbeatWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        // Without a configured backend neither duty can reach the server, so the run ends at once
        // as a success and leaves prefs untouched.
        if (!Backend.configured) return Result.success()
        val prefs = Prefs(app)
        runCatching { ping(app, prefs) }
        runCatching { check(app, prefs) }
        return Result.success()
    }

    @Throws(Backend.Failure::class)
    private fun check(context: Context, prefs: Prefs) {
        // The pact to watch comes from `helpingPactId`, which is a different key from the `pactId`
        // that `ping` sends.
        val pact = prefs.helpingPactId ?: return
        val status = Backend.function(context, "heartbeat",
            buildJsonObject { put("pact_id", pact); put("action", "status") })
        // A missing or non-boolean "watching" value counts as not watching.
        val watching = status["watching"]?.jsonPrimitive?.booleanOrNull == true
        if (!watching) return
        // If `last_seen` is absent or isn't ISO-8601 instant text, the method returns without
        // touching the stored episode marker.
        val lastSeen = status["last_seen"]?.jsonPrimitive?.contentOrNull ?: return
        val seenAt = runCatching { Instant.parse(lastSeen) }.getOrNull() ?: return
        // For example, a `last_seen` 30 hours ago gives 108,000,000 ms, which is above `SILENT_MS`
        // (86,400,000), so the stale path runs.
        val silentMs = System.currentTimeMillis() - seenAt.toEpochMilli()
        if (silentMs < SILENT_MS) {
            prefs.helperStaleNotifiedFor = null     // fresh again → next lapse notifies anew
            return
        }
        // The raw `last_seen` string identifies the episode. If the helper pings once and then
        // goes silent again for over 24h, the new string notifies again.
        if (prefs.helperStaleNotifiedFor == lastSeen) return   // this episode already notified
        prefs.helperStaleNotifiedFor = lastSeen
        notifyHelper(context, prefs.helpingName, seenAt.toEpochMilli())
        // The hours figure uses integer division: 108,000,000 / 3,600,000 = 30.
        RukoLog.log("HELPER_STALE_NOTIFIED hours=${silentMs / 3_600_000}")
    }

    private fun notifyHelper(context: Context, name: String?, lastSeenMs: Long) {
        // The marker is stored before this runs, so a missing manager or a failed `notify` still
        // counts the episode as notified.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL,
            context.getString(R.string.helper_stale_channel), NotificationManager.IMPORTANCE_HIGH))
        val who = name ?: context.getString(R.string.helper_stale_someone)
        val fmt = DateUtils.formatDateTime(context, lastSeenMs,
            DateUtils.FORMAT_SHOW_DATE or
                DateUtils.FORMAT_SHOW_TIME or
                DateUtils.FORMAT_ABBREV_MONTH)
        val body = context.getString(R.string.helper_stale_body, who, fmt)
        // Fixed request code 4 with `FLAG_UPDATE_CURRENT` keeps a single immutable PendingIntent
        // that opens `MainActivity`.
        val open = PendingIntent.getActivity(context, 4, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_ruko)
            .setContentTitle(context.getString(R.string.helper_stale_title, who))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Because the id is fixed, a newer stale notice replaces one that is still showing.
        runCatching { nm.notify(NOTIFICATION_ID, n) }
    }

    companion object {
        private const val WORK = "heartbeat"
        private const val CHANNEL = "helper_stale"
        private const val NOTIFICATION_ID = 13
        /** Silence longer than this (24h) counts as a stale helper. */
        const val SILENT_MS = 24L * 60 * 60 * 1000

        @Throws(Backend.Failure::class)
        fun ping(context: Context, prefs: Prefs = Prefs(context)) {
            val pact = prefs.pactId ?: return
            // `configured` is checked again here because callers can reach `ping` without going
            // through `doWork`.
            if (!Backend.configured || !prefs.pactConnected || prefs.mode != HelperMode.AUTO) return
            Backend.function(context, "heartbeat",
                buildJsonObject { put("pact_id", pact); put("action", "ping") })
            RukoLog.log("HEARTBEAT_SENT")
        }

        fun schedule(context: Context) {
            // Runs come about every six hours and wait until a network is connected. KEEP leaves
            // an already queued "heartbeat" schedule as it is, so calling this again doesn't reset
            // its timer.
            val request = PeriodicWorkRequestBuilder<HeartbeatWorker>(6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK, ExistingPeriodicWorkPolicy.KEEP, request
            )
        }
    }
}
