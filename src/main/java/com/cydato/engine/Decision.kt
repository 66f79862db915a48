/*
 * Immutable data-class record of one outcome: an action, its optional rule, a score and reason,
 * plus extra flags defaulting to false, null or zero.
 */
package com.cydato.engine

data class Decision(
    val action: Action,
    val ruleId: RuleId?,
    val score: Int,
    val reason: String,
    val cardId: String? = null,
    val afterCall: Boolean = false,
    val urgent: Boolean = false,
    val gentle: Boolean = false,
    val early: Boolean = false,
    val deliveryNote: Boolean = false,
    val deliveryBrand: String? = null,
    val afterAsk: Boolean = false,
    val callAt: Long = 0L,
    val askApp: String? = null,
) {
    companion object {
        /**
         * Shared no-action result with no rule and zero score; data-class equality lets any equal
         * instance match it.
         */
        val NOTHING = Decision(Action.NOTHING, null, 0, "")
    }
}
