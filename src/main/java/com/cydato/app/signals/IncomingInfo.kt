package com.cydato.app.signals

/** What Ruko remembers about the last incoming call. */
data class IncomingInfo(
    val numberHash: String,        // hash of the number — never the number itself
    val isUnknown: Boolean,
    val isInternational: Boolean,
    val timeMs: Long,
    val bankSeries: Boolean = false,
)
