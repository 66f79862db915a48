package com.cydato.engine

/**
 * Injected personal layer: callers supply these lookups as plain functions.
 * Defaults = feature off.
 */
class PersonalMarks(
    /** Sender → marked card id, or null. */
    val scamSenderCard: (String) -> String? = { null },
    /** Site → marked card id, or null. */
    val scamSiteCard: (String) -> String? = { null },
    /** True when the user marked this pair as not a scam. */
    val notScam: (counterparty: String, threat: String) -> Boolean = { _, _ -> false },
) {
    companion object {
        /**
         * All defaults: both card lookups always return null and notScam always returns false.
         */
        val NONE = PersonalMarks()
    }
}
