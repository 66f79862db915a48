package com.cydato.engine

import java.util.zip.GZIPInputStream

/**
 * Known-good registrable domains, shipped gzipped, one per line. Matching is at
 * the site, so a listed domain covers every subdomain.
 */
object KnownSites {

    /**
     * Loaded once. If the resource is missing, the set is empty and has() is always false.
     */
    private val sites: Set<String> by lazy {
        val stream = KnownSites::class.java.getResourceAsStream("/ruko/known_good_in.txt.gz")
            ?: return@lazy emptySet()
        GZIPInputStream(stream).bufferedReader().useLines { lines ->
            lines.map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .map { siteOf(it) }
                .toHashSet()
        }
    }

    private fun siteOf(host: String): String {
        val (suffix, _) = Psl.suffixOf(host)
        return Psl.siteOf(host, suffix)
    }

    /** True iff the addressed host's registrable domain is in the known-good set. */
    fun has(host: String): Boolean {
        if (sites.isEmpty()) return false
        return siteOf(host.lowercase().removePrefix("www.")) in sites
    }
}
