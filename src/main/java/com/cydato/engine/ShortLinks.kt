package com.cydato.engine

import java.net.URI

/**
 * Pure helpers for following shortened links.
 */
object ShortLinks {

    /** Maximum number of redirect hops. */
    const val MAX_HOPS = 3

    /** Bare redirect services. */
    private val REDIRECTORS = setOf(
        "t.co", "lnkd.in", "l.wl.co", "wa.link", "msng.link", "mailchi.mp", "mjt.lu",
        "awstrack.me",
        "klclick.com", "klclick1.com", "clicks.aweber.com",
    )

    /** Host endings of marketing-platform click trackers. */
    private val REDIRECTOR_ENDINGS = listOf(
        ".ct.sendgrid.net", ".list-manage.com", ".hubspotlinks.com", ".rsgsv.net",
        ".exct.net", ".mcsv.net", ".klclick.com", ".bnc.lt",
    )

    /**
     * Resolve a redirect one hop: `null` when there is no usable `Location`, otherwise the next
     * URL, resolved against [from], if it is http or https.
     */
    fun next(from: String, location: String?): String? {
        // A missing or blank Location ends the chain, as does one that URI cannot parse.
        val loc = location?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Encode raw spaces so URI accepts the Location.
        val resolved = runCatching { URI(from).resolve(loc.replace(" ", "%20")).toString() }
            .getOrNull() ?: return null
        // Taken from the resolved URL, so a relative Location inherits the scheme of from. A
        // mailto:, javascript: or other scheme gives null.
        val scheme = resolved.substringBefore(':').lowercase()
        return resolved.takeIf { scheme == "http" || scheme == "https" }
    }

    /** Is this host known to do nothing but redirect elsewhere? */
    fun isRedirector(host: String): Boolean {
        val h = host.lowercase().removePrefix("www.")
        return h in REDIRECTORS || REDIRECTOR_ENDINGS.any { h.endsWith(it) }
    }

    /** Scheme-less URLs get "https://". */
    fun withScheme(raw: String): String =
        if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(raw.trim())) raw.trim()
        else "https://${raw.trim()}"
}
