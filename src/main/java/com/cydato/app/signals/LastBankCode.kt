package com.cydato.app.signals

/**
 * Remembers the sender of the last bank code message for up to two
 * minutes. For a hidden sender only the fact that it was hidden is kept.
 */
object LastBankCode {
    data class Code(val from: String?, val hidden: Boolean)

    // Registered sender ids shaped "XX-NAME" or "XX-NAME-T";
    // group 1 is the name part.
    private val REGISTERED = Regex("(?i)^[a-z]{2}-([a-z0-9]{3,9})(-[pstg])?$")

    @Volatile private var code: Code? = null
    @Volatile private var seenAt: Long = 0

    fun remember(sender: String?, hidden: Boolean, now: Long) {
        val s = sender?.trim().orEmpty()
        // "ab-bank1-t" becomes "BANK1"; other senders stay as given, and a blank one gives null.
        val known = REGISTERED.matchEntire(s)?.groupValues?.get(1)?.uppercase()
            ?: s.takeIf { it.isNotEmpty() }
        code = Code(known.takeUnless { hidden }, hidden)
        seenAt = now
    }

    fun take(now: Long): Code? {
        val c = code
        code = null
        // Always cleared on take; older than two minutes, or seen after now, gives null.
        return c?.takeIf { now - seenAt in 0..(2 * 60_000) }
    }
}
