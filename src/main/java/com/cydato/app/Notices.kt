package com.cydato.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.cydato.app.ui.MainActivity

/** Posts one of Ruko's plain notifications; a tap opens the app, or the scam library. */
internal fun notify(
    context: Context, id: Int, channel: String, channelName: Int, title: String, text: String,
    openScams: Boolean = false, importance: Int = NotificationManager.IMPORTANCE_DEFAULT,
) {
    // The application's own service: the caller may be a screen that is already gone.
    val nm = context.applicationContext.getSystemService(NotificationManager::class.java) ?: return
    nm.createNotificationChannel(NotificationChannel(channel, context.getString(channelName), importance))
    val open = PendingIntent.getActivity(
        context, id, Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_SCAMS, openScams),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val note = NotificationCompat.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_stat_ruko)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setContentIntent(open)
        .setAutoCancel(true)
        .build()
    // Without the notification permission nothing shows, and nothing breaks.
    runCatching { nm.notify(id, note) }.onFailure { RukoLog.log("NOTIFY_FAILED ${it}") }
}
