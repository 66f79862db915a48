package com.cydato.app.signals

/**
 * The last risky message Ruko spotted, kept briefly in memory so that a
 * verdict coming in right afterwards can name it as its origin.
 *
 * Only sender + app + time + first line are kept.
 */
object LastRiskyMessage {
    @Volatile private var origin: MessageOrigin? = null
    @Volatile private var seenAt: Long = 0

    fun remember(sender: String, app: String, timeMs: Long, text: String) {
        // Only the first non-empty line, shortened when longer than 90
        // characters — no full text.
        val first = text.lineSequence().map(String::trim).firstOrNull { it.isNotEmpty() } ?: ""
        // 88 characters plus the ellipsis keep firstLine at most 89 characters.
        origin = MessageOrigin(
            sender.trim(), app, timeMs,
            if (first.length > 90) first.take(88).trimEnd() + "…" else first
        )
        // Age counts from this call on the wall clock, not from timeMs.
        seenAt = System.currentTimeMillis()
    }

    /** Take a current origin (max. 60 s old) and discard it. */
    fun take(now: Long): MessageOrigin? {
        // Cleared before the age check, so a stale origin is dropped too.
        val o = origin; origin = null
        return o?.takeIf { now - seenAt in 0..60_000 }
    }
}
