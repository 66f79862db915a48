package com.cydato.engine

/**
 * What the message brain saw, for any surface.
 */
data class MessageVerdict(
    val bankSmsType: BankSmsType?,
    val senderRegistered: Boolean,
    val risky: RiskyReason?,
    /** The personal card this matched, if any. */
    val cardId: String?,
    /** Short human-readable reasons. Empty when clean. */
    val reasons: List<String>,
    /** Personal "pay stranger" rule fired. */
    val strangerMoneyNote: Boolean = false,
    val weakLink: Boolean = false,
    /** The gentler "this doesn't look like your bank" line. */
    val gentleNote: Boolean = false,
) {
    companion object {
        /**
         * All defaults: no bank type, unregistered sender, no risk, no card, no reasons, and every
         * note flag false.
         */
        val EMPTY = MessageVerdict(null, false, null, null, emptyList())
    }
}
