package com.cydato.app

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Feedback by e-mail to the people who make Ruko, in the person's own mail app. */
object Feedback {
    private const val ADDRESS = "feedback@app-site.example"

    /** Opens a new e-mail; with [rule], it is about a warning (that rule) that was wrong. */
    fun open(context: Context, rule: String? = null) {
        val subject = if (rule == null) context.getString(R.string.mail_subject)
        else context.getString(R.string.mail_subject_wrong, rule)
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$ADDRESS"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(ADDRESS))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        // No mail app installed: nothing opens.
        runCatching {
            context.startActivity(
                Intent.createChooser(mail, context.getString(R.string.mail_prompt)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        RukoLog.log("FEEDBACK_OPENED rule=${rule ?: "-"}")
    }
}
