/*
 * Runs three background jobs on WorkManager through one shared scheduling helper. Each worker's
 * schedule() enqueues unique periodic work under a fixed name, so calling it again keeps the timer
 * that is already running. Every doWork that finishes returns success, so WorkManager does not
 * retry; a run that posts nothing just waits for the next period.
 */
package com.cydato.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.cydato.engine.ScamCards
import com.cydato.engine.inLang
import java.util.concurrent.TimeUnit

/** Queues [name] to run every [days] days; an already queued schedule keeps its timer. */
private inline fun <reified W : CoroutineWorker> schedulePeriodic(context: Context, name: String, days: Long, online: Boolean = false) {
    val request = PeriodicWorkRequestBuilder<W>(days, TimeUnit.DAYS).apply {
        // Only the feed job waits for a network connection; the others run offline.
        if (online) setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
    }.build()
    // KEEP leaves an existing schedule of that name untouched, so a changed period is not applied
    // to work already queued under the name.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, request)
}

/** Refreshes the scam feed in the background, at most once an hour like every other refresh. */
class FeedWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        FeedRepo.refreshIfDue(applicationContext)
        // Success is returned whatever refreshIfDue did, as long as it did not throw, so
        // WorkManager never retries it.
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) = schedulePeriodic<FeedWorker>(context, "feed", 1, online = true)
    }
}

/** Once a week, while switched on, one scam card not sent before. */
class ScamOfTheWeekWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        val prefs = Prefs(context)
        if (!prefs.weeklyScamOn) return Result.success()
        // A null card ends the run with no notice and no write.
        val card = ScamCards.nextToNotify(CardsRepo.visible(context), prefs.weeklyScamsSent) ?: return Result.success()
        val lang = CardsRepo.lang(context)
        notify(
            context, ID, "weekly", R.string.weekly_channel,
            context.getString(R.string.weekly_title, inLang(card.name, lang)),
            inLang(card.redFlag, lang),
            openScams = true,
        )
        // The id is added whether or not the notification actually showed, because notify swallows
        // its own failures; from the next run on, nextToNotify gets it among the sent ids.
        prefs.weeklyScamsSent = prefs.weeklyScamsSent + card.id
        RukoLog.log("WEEKLY_SCAM card=${card.id}")
        return Result.success()
    }

    companion object {
        /**
         * A fixed id, so a newer weekly notice replaces one that is still on screen.
         */
        private const val ID = 15

        fun schedule(context: Context) = schedulePeriodic<ScamOfTheWeekWorker>(context, "scam_of_the_week", 7)
    }
}

/** Every month, a reminder to go over the family safe word together. */
class SafeWordReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        // Runs but posts nothing while no safe word is set.
        if (!Prefs(context).hasSafeWord) return Result.success()
        notify(
            context, ID, "reminders", R.string.reminder_channel,
            context.getString(R.string.safeword_reminder_title),
            context.getString(R.string.safeword_reminder_body),
        )
        RukoLog.log("SAFE_WORD_REMINDED")
        return Result.success()
    }

    companion object {
        private const val ID = 16

        fun schedule(context: Context) = schedulePeriodic<SafeWordReminderWorker>(context, "safe_word_reminder", 30)
    }
}
