package com.cydato.engine

/**
 * Only name, words and owned are required; scamType (the card id), requiresDomainOrAliasEvidence
 * (a bank, matched strictly) and aliases (weak words) default to null, false and empty.
 */
data class LinkBrand(
    val name: String,
    val words: List<String>,
    val owned: List<String>,
    val scamType: String? = null,
    val requiresDomainOrAliasEvidence: Boolean = false,
    val aliases: List<String> = emptyList()
)
