package com.cydato.app.signals

import java.security.MessageDigest

/**
 * Remembers the most recent SMS sender so an OTP arriving moments later can be
 * checked in context. In-memory only, expires after 60s, never persisted.
 * Stores a HASH of the sender (the raw sender string is never kept).
 */
object RecentSender {
    private const val WINDOW_MS = 60_000L

    @Volatile private var key: String? = null
    @Volatile private var at: Long = 0L
    @Volatile private var answerKey: String? = null
    @Volatile private var siteCodes: Set<String> = emptySet()

    /** SHA-256 of the trimmed, upper-cased sender as lowercase hex. */
    fun hash(sender: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(sender.trim().uppercase().toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Call as each SMS arrives so the next OTP can be matched by sender. */
    fun remember(sender: String, timeMs: Long, text: String = "") {
        // Each call replaces the previous sender, so only the latest SMS is ever matched.
        key = hash(sender)
        at = timeMs
        // Sender code and site codes for the on-device Answer confirm.
        answerKey = Answers.senderCode(sender)
        // The default empty text still overwrites the site codes from the previous SMS.
        siteCodes = Answers.siteCodes(text)
    }

    /**
     * On-device Answer-confirm inputs: the sender code plus the site codes
     * extracted from the SMS body. Null when no SMS arrived within the last
     * 60 seconds.
     */
    fun forAnswer(now: Long): Pair<String, Set<String>>? {
        val k = answerKey ?: return null
        // ">=" matches the "<" in recent(), so exactly 60_000 ms after arrival both return null. A
        // `now` earlier than `at` counts as fresh.
        if (now - at >= WINDOW_MS) return null
        return k to siteCodes
    }

    /** Hash of an SMS sender seen within the last 60 seconds, or null. */
    fun recent(now: Long): String? {
        val k = key ?: return null
        return if (now - at < WINDOW_MS) k else null
    }
}
