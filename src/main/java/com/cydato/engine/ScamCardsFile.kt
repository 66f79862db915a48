package com.cydato.engine

import kotlinx.serialization.Serializable

/**
 * JSON missing version, updated or cards fails to parse; note may be omitted.
 */
@Serializable
data class ScamCardsFile(
    val version: Int,
    val updated: String,
    /** Optional note on the file itself. */
    val note: String? = null,
    val cards: List<ScamCard>,
)
