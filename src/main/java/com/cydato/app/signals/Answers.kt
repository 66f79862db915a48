package com.cydato.app.signals

import android.content.Context
import com.cydato.app.Prefs
import com.cydato.app.RukoLog
import com.cydato.app.links.LinkGuard
import com.cydato.engine.LinkReader
import com.cydato.engine.PersonalMarks

/**
 * What the user taught Ruko about scams, kept in Prefs.
 *
 * Scam marks are stored as "s|<sender code>|<card>" and
 * "w|<site code>|<card>"; not-scam marks as "<sender code>|<card>".
 */
object Answers {

    /** A sender as it was remembered: hash form, local. */
    fun senderCode(sender: String): String =
        RecentSender.hash(sender.trim().removePrefix("~"))

    /** Site codes of all links in a text (the host when a link has no site). */
    fun siteCodes(text: String): Set<String> =
        LinkReader.findAll(text).map { LinkGuard.code(it.site.ifEmpty { it.host }) }.toSet()

    /** The engine adapter — backed by Prefs. */
    fun marks(context: Context): PersonalMarks {
        val p = Prefs(context)
        return PersonalMarks(
            { s -> card(p.scamMarks, "s|" + senderCode(s)) },
            { site -> card(p.scamMarks, "w|" + LinkGuard.code(site)) },
            { s, cardId -> p.notScamMarks.contains(senderCode(s) + "|" + cardId) },
        )
    }

    fun siteMarked(context: Context, site: String): Boolean =
        card(Prefs(context).scamMarks, "w|" + LinkGuard.code(site)) != null

    // -- Answer to the pending feedback question ------------------------------

    fun apply(context: Context, answer: String) {
        val p = Prefs(context)
        val s = p.pendingFeedbackSender
        val c = p.pendingFeedbackCard
        // Without both a pending sender and card, only the pending question is cleared and no
        // marks change.
        if (s == null || c == null) {
            p.pendingFeedbackSender = null; p.pendingFeedbackCard = null
            p.pendingFeedbackSites = emptySet(); return
        }
        when (answer) {
            "yes" -> {
                // One sender mark plus one site mark per pending site, all with the same card.
                p.scamMarks = p.scamMarks +
                    ("s|$s|$c") + p.pendingFeedbackSites.map { "w|$it|$c" }
                // A scam answer drops every not-scam mark of this sender, whatever its card.
                p.notScamMarks = p.notScamMarks
                    .filterNot { it.startsWith("$s|") }.toSet()
            }
            "no" -> {
                p.notScamMarks = p.notScamMarks + ("$s|$c")
                // A not-scam answer drops the sender's scam marks and those of the pending sites,
                // for any card.
                p.scamMarks = p.scamMarks
                    .filterNot {
                        it.startsWith("s|$s|") ||
                            p.pendingFeedbackSites.any { site -> it.startsWith("w|$site|") }
                    }.toSet()
            }
        }
        // Logs only the answer and the number of pending sites.
        RukoLog.log(
            "ANSWER_REMEMBERED answer=" + answer +
                " sites=" + p.pendingFeedbackSites.size
        )
        // Cleared only after logging, since the log reads the pending site count.
        p.pendingFeedbackSender = null; p.pendingFeedbackCard = null
        p.pendingFeedbackSites = emptySet()
    }

    fun clear(context: Context) {
        val p = Prefs(context)
        p.scamMarks = emptySet(); p.notScamMarks = emptySet()
    }

    /**
     * The added '|' stops "s|ab" matching "s|abc"; with several matches, the set's first wins.
     */
    private fun card(marks: Set<String>, prefix: String): String? =
        marks.firstOrNull { it.startsWith("$prefix|") }?.substringAfterLast('|')

}
