package com.cydato.app

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's own event log: the newest lines in memory for the setup check page, and logcat. */
object RukoLog {
    private const val KEEP = 200
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun log(line: String) {
        Log.i("Ruko", line)
        lines.addLast(SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date()) + " " + line)
        while (lines.size > KEEP) lines.removeFirst()
    }

    /** The newest [n] lines, oldest first. */
    @Synchronized
    fun recent(n: Int): List<String> = lines.takeLast(n)
}
