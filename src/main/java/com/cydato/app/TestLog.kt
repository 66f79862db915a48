package com.cydato.app

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * What happened while someone tests Ruko (warnings, answers, taps, protection lost, setup
 * finished), one line per event in a file, so a tester can count it, export it and clear it.
 */
object TestLog {
    enum class Type { WARNING, TAP, ANSWER, PROTECTION_OFF, SETUP_DONE }

    private fun file(context: Context) = File(context.filesDir, "test-log.txt")

    @Synchronized
    fun record(context: Context, type: Type, detail: String = "") {
        file(context).appendText("${System.currentTimeMillis()}\t${type.name}\t$detail\n")
    }

    @Synchronized
    fun counts(context: Context): Map<Type, Int> = file(context).takeIf { it.exists() }?.readLines().orEmpty()
        .mapNotNull { line -> runCatching { Type.valueOf(line.split('\t')[1]) }.getOrNull() }
        .groupingBy { it }.eachCount()

    /** Hands a copy of the log to another app through the share sheet. */
    fun share(context: Context) {
        val copy = File(context.cacheDir, "share/ruko-test-log.txt").apply { parentFile?.mkdirs() }
        synchronized(this) { copy.writeText(file(context).takeIf { it.exists() }?.readText().orEmpty()) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.share", copy)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @Synchronized
    fun clear(context: Context) {
        file(context).delete()
    }
}
