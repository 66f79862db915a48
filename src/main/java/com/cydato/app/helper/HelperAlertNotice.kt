/*
 * Posts helper-alert notifications on two channels: an urgent one that rings, vibrates and opens
 * HelperAlertActivity full-screen, and a quieter one announcing that an alert was cleared. show()
 * creates or refreshes its channel and builds the tap intent plus an optional call-action
 * PendingIntent. It posts the alert when notification permission allows, and may also start the
 * activity directly. cancel() removes only the urgent alert, which is what HelperAlertActivity
 * calls when the helper acts. clearedAt is shared state that open alert screens observe.
 */
package com.cydato.app.helper

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.cydato.app.Prefs
import com.cydato.app.R
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Notifications for helper alerts: the urgent alert itself, which also opens
 * [HelperAlertActivity], and the follow-up notice that an alert was cleared.
 */
object HelperAlertNotice {
    private const val CHANNEL = "helper_alerts"
    /**
     * ID is both the urgent notification's id and the request code of its tap intent; CLEAR_ID
     * likewise serves both the clear notice and the call action's request code.
     */
    private const val ID = 21
    private const val CLEAR_ID = 22
    private const val CLEAR_CHANNEL = "helper_updates"

    /**
     * Time of the most recent clear of a helper alert; an open [HelperAlertActivity]
     * compares it with the time it was opened.
     */
    val clearedAt = MutableStateFlow(0L)

    fun show(context: Context, alertId: String, ruleId: String?) {
        val prefs = Prefs(context)
        val name = prefs.helpingName ?: context.getString(R.string.helper_alert_someone)
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Sound and vibration only take effect when the channel is first created; later calls with
        // the same id leave those settings as they already are on the device.
        val channel = NotificationChannel(CHANNEL, context.getString(R.string.helper_alert_channel), NotificationManager.IMPORTANCE_HIGH).apply {
            description = context.getString(R.string.helper_alert_channel_body)
            enableVibration(true)
            // A start delay, then alternating on and off times in milliseconds: three 800 ms
            // buzzes separated by 400 ms pauses.
            vibrationPattern = longArrayOf(0, 800, 400, 800, 400, 800)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
        }
        nm.createNotificationChannel(channel)
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a newer alert's ids replace the older ones.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val fullScreen = PendingIntent.getActivity(context, ID, HelperAlertActivity.intent(context, alertId, ruleId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP), flags)
        // The direct call action is only offered when there is a number to dial.
        val callNumber = prefs.helpingNumber
        val callPending = if (callNumber != null) {
            // PendingIntent matching ignores extras, so this distinct request code keeps the
            // call-now intent from being merged with the plain full-screen intent above.
            val callIntent = PendingIntent.getActivity(context, CLEAR_ID, HelperAlertActivity.intent(context, alertId, ruleId, callNow = true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP), flags)
            callIntent
        } else null
        val builder = NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_stat_ruko)
            .setContentTitle(context.getString(R.string.helper_alert_title, name))
            .setContentText(context.getString(R.string.helper_alert_body, name))
            .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(fullScreen, true).setContentIntent(fullScreen).setAutoCancel(true)
            .setTimeoutAfter(10 * 60_000L)
        if (callPending != null) builder.addAction(R.drawable.ic_stat_ruko, context.getString(R.string.helper_alert_call_short, name), callPending)
        val notification = builder.build()
        // POST_NOTIFICATIONS is a runtime permission from API 33; earlier releases count as
        // granted.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (granted) runCatching { nm.notify(ID, notification) }
        // Open the alert screen directly when notifications are blocked or overlays are allowed.
        if (!granted || Settings.canDrawOverlays(context)) {
            // SINGLE_TOP together with CLEAR_TOP reuses an instance already at the top of the task
            // instead of stacking a second one; a failure to start is dropped.
            runCatching { context.startActivity(HelperAlertActivity.intent(context, alertId, ruleId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)) }
        }
    }

    /**
     * Cancels only the urgent alert; a posted clear notice stays.
     */
    fun cancel(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(ID)
    }

    fun showClear(context: Context) {
        val prefs = Prefs(context)
        val name = prefs.helpingName ?: context.getString(R.string.helper_alert_someone)
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Default importance: the clear notice may sound, but it has no ringtone setup and no
        // full-screen launch like the alert channel.
        nm.createNotificationChannel(NotificationChannel(CLEAR_CHANNEL, context.getString(R.string.helper_clear_channel), NotificationManager.IMPORTANCE_DEFAULT))
        val builder = NotificationCompat.Builder(context, CLEAR_CHANNEL).setSmallIcon(R.drawable.ic_stat_ruko)
            .setContentTitle(context.getString(R.string.helper_clear_title))
            .setContentText(context.getString(R.string.helper_clear_body, name))
        // Expires after one hour (60 × 60,000 ms).
        val notification = builder.setAutoCancel(true).setTimeoutAfter(60 * 60_000L).build()
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // Without permission on API 33 and above nothing is posted, and unlike show() no screen is
        // opened instead.
        if (granted) runCatching { nm.notify(CLEAR_ID, notification) }
    }
}
