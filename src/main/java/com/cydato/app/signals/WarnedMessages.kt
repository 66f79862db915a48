package com.cydato.app.signals

/**
 * Messages already warned about, so the same message is warned about once.
 */
object WarnedMessages {

    private const val KEEP_MS = 7_200_000L
    private val warned = object : LinkedHashMap<Int, Long>() {
        // Keeps at most 100 ids. The one inserted first is dropped first, because a re-put keeps
        // its place.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Long>?) = size > 100
    }

    /** True when this exact message was warned about recently. */
    @Synchronized
    fun isRepeat(pkg: String, text: String, nearStrangerCall: Boolean, now: Long): Boolean {
        val id = listOf(pkg, text.trim(), nearStrangerCall).hashCode()
        // Always stores now, so each repeat within two hours pushes the window forward again.
        val seen = warned.put(id, now)
        return seen != null && now - seen < KEEP_MS
    }

    @Synchronized
    fun clear() = warned.clear()
}
