package com.cydato.engine

/**
 * Only name, words and owned are required; cardId, bank and weak default to null, false and empty.
 */
data class LinkBrand(
    val name: String,
    val words: List<String>,
    val owned: List<String>,
    val cardId: String? = null,
    val bank: Boolean = false,
    val weak: List<String> = emptyList()
)
