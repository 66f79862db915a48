package com.cydato.engine

/**
 * What the link brain saw.
 */
data class LinkVerdict(
    val level: LinkLevel,
    val sign: LinkSign?,
    val site: String,
    val brand: String? = null,
    val cardId: String? = null,
    val link: WebLink? = null,
    val trustedSite: Boolean = false,
)
