package com.cydato.engine

/** Event raised when a message is flagged as risky. */
data class RiskyMessage(
    val reason: RiskyReason,
    val cardId: String?,
    override val timeMs: Long,
    val payingNow: Boolean = false,
    val weakLink: Boolean = false,
) : Event
