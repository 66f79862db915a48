/*
 * Finds a host's public suffix using rules read from a bundled list, and builds the site one label
 * above that suffix. The rules are parsed once, on first use, into exact, wildcard and exception
 * tables. suffixOf tries candidates from the whole host down to its last label, so the longest
 * match wins. If the resource is missing, the tables stay empty and lookups fall back to the last
 * label.
 */
package com.cydato.engine

import java.net.IDN

/**
 * Public Suffix List (matched from the whole host down to its last label, wildcard `*.x`, exception `!x`).
 * The list is the bundled /ruko/public_suffix_list.dat.
 */
object Psl {
    private val rules: Rules by lazy {
        val exact = HashMap<String, Boolean>(20000)
        val wildcard = HashMap<String, Boolean>()
        val exception = HashSet<String>()
        var isPrivate = false
        javaClass.getResourceAsStream("/ruko/public_suffix_list.dat")?.let { st ->
            st.bufferedReader().useLines { lines ->
                lines.forEach { raw ->
                    val line = raw.trim()
                    // The marker sits on a comment line, so it is checked before comments are
                    // skipped, and every rule after it is stored as private.
                    if (line.contains("===BEGIN PRIVATE DOMAINS===")) isPrivate = true
                    if (line.isEmpty() || line.startsWith("//")) return@forEach
                    val rule = line.substringBefore(' ') // in case a comment follows the rule
                    when {
                        rule.startsWith("!") -> exception += toAsciiLower(rule.substring(1))
                        rule.startsWith("*.") -> wildcard[toAsciiLower(rule.substring(2))] = isPrivate
                        else -> exact[toAsciiLower(rule)] = isPrivate
                    }
                }
            }
        }
        Rules(exact, wildcard, exception)
    }

    private fun toAsciiLower(r: String): String =
        try { IDN.toASCII(r, IDN.ALLOW_UNASSIGNED).lowercase() } catch (e: Throwable) { r.lowercase() }

    /** Returns (suffix, privateSuffix). */
    fun suffixOf(host: String): Pair<String, Boolean> {
        val parts = host.split('.')
        for (i in parts.indices) {
            val cand = parts.subList(i, parts.size).joinToString(".")
            // An exception rule makes the suffix the candidate minus its first label: with !x.y,
            // host a.x.y gets suffix y.
            if (cand in rules.exception) return parts.subList(i + 1, parts.size).joinToString(".") to false
            rules.exact[cand]?.let { return cand to it }
            if (i + 1 < parts.size) {
                val parent = parts.subList(i + 1, parts.size).joinToString(".")
                // A wildcard on the parent makes the candidate itself the suffix: with *.y, host
                // a.b.y reaches candidate b.y, whose parent y matches, and returns b.y.
                rules.wildcard[parent]?.let { return cand to it }
            }
        }
        return parts.last() to false // fallback: the last label
    }

    fun siteOf(host: String, suffix: String): String {
        if (host == suffix) return host
        return host.removeSuffix(".$suffix").substringAfterLast('.') + "." + suffix
    }

    private class Rules(
        val exact: Map<String, Boolean>,
        val wildcard: Map<String, Boolean>,
        val exception: Set<String>
    )

    /** Whether the suffix's TLD is known to the rules. */
    fun isKnownSuffix(suffix: String): Boolean {
        val tld = suffix.substringAfterLast('.')
        /**
         * Only the last label is looked up, as an exact or wildcard key.
         */
        return rules.exact.containsKey(tld) || rules.wildcard.containsKey(tld)
    }
}
