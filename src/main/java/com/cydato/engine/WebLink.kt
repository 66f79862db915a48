package com.cydato.engine

/**
 * One extracted link with its parsed parts and flags, optionally wrapping an inner link.
 */
data class WebLink(
    val raw: String,
    val scheme: String,
    val host: String,
    val displayHost: String,
    val isIp: Boolean,
    val userinfo: Boolean,
    val path: String,
    val site: String,
    val suffix: String,
    val onHosting: Boolean,
    val nonEnglish: Boolean,
    val inner: WebLink? = null
)
