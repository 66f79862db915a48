package com.cydato.engine

import kotlinx.serialization.Serializable

/**
 * One practice case.
 */
@Serializable
data class PracticeItem(
    val id: String,
    val label: String,
    val channel: String,
    val sender: String,
    val senderNote: String? = null,
    val text: String,
    val context: String? = null,
    val clue: String,
    val source: Source? = null,
    val card: String? = null,
    val rukoMayMiss: Boolean = false,
    val trap: String? = null,
    val during: String? = null,
) {
    /** True when the item's label marks it as a scam. */
    val isScam: Boolean get() = label == "scam"
}
