package com.cydato.engine

import java.net.IDN
import java.net.URLDecoder

/**
 * Reads links out of free text and normalizes each one. Links that carry their real
 * destination inside them are unwrapped, at most three levels deep.
 */
object LinkReader {

    private val SCHEME = Regex("""^([a-zA-Z][a-zA-Z0-9+.-]*):(?!\d)""")

    // Schemed: one scheme alternation + one char class — no nested quantifiers.
    private val SCHEMED = Regex("""(?i)\b(?:https?|data|javascript|intent):[^\s<>"“”]+""")

    private val BARE = Regex("""(?<![\w.-])(?:(?:\d{1,3}\.){3}\d{1,3}|(?:[\p{L}\p{N}](?:[\p{L}\p{N}-]{0,61}[\p{L}\p{N}])?\.)+\p{L}[\p{L}\p{N}-]{1,62})(?::\d{1,5})?(?:[/?#][^\s<>"“”]*)?""")

    private val HOST_CHARS = Regex("""[\p{L}\p{M}\p{N}._-]+""")

    private val NUMBER = Regex("""0x[0-9a-f]*|[0-9]+""")

    private val TRAILING = charArrayOf('.', ',', ';', ':', '!', '?', ')', ']', '}', '\'', '"', '>', '…')

    /** Parameters that generic redirectors carry their target in. */
    private val REDIRECT_PARAMS = listOf(
        "url","u","q","redirect","redirect_url","redirect_uri","target","to","dest","destination",
        "link","goto","out","r","next","continue","return","returnurl",
    )

    /** Every link in free text, in order, deduplicated by raw form. */
    fun findAll(text: String): List<WebLink> {
        val out = mutableListOf<WebLink>()
        val spans = mutableListOf<IntRange>()

        SCHEMED.findAll(text).forEach { m ->
            val link = read(m.value)
            if (link != null) {
                out += link
                spans += m.range
            }
        }
        BARE.findAll(text).forEach { m ->
            if (spans.any { m.range.first in it }) return@forEach // inside a schemed match
            // Reject email domains.
            val after = text.getOrNull(m.range.last + 1)
            if (after == '@') return@forEach
            val head = text.getOrNull(m.range.first - 1)
            if (head == '@') return@forEach
            val link = read(m.value) ?: return@forEach
            // An IP needs no suffix at all; a name needs one the public list vouches for.
            if (link.isIp || Psl.isKnownSuffix(link.suffix)) {
                out += link
                spans += m.range
            }
        }
        return out.distinctBy { it.raw }
    }

    /** Read one link string, or null if it is not a link we can read. */
    fun read(input: String): WebLink? = read(input, 0)

    private fun read(input: String, depth: Int): WebLink? {
        val trimmed = input.trim().trimEnd(*TRAILING)
        if (trimmed.isEmpty()) return null

        val schemeMatch = SCHEME.find(trimmed)
        val scheme = schemeMatch?.groupValues?.get(1)?.lowercase()
        if (scheme != null && scheme != "http" && scheme != "https") {
            if (scheme == "intent") {
                // Android app link: intent://HOST/PATH#Intent;scheme=https;package=...
                val body = trimmed.substringAfter("://", "").substringBefore("#Intent")
                val embeddedScheme = Regex("scheme=([a-z][a-z0-9+.-]*)")
                    .find(trimmed)?.groupValues?.get(1) ?: "https"
                val inner = if (body.isNotEmpty() && (embeddedScheme == "http" || embeddedScheme == "https"))
                    read("$embeddedScheme://$body", depth + 1) else null
                val host = inner?.host ?: body.substringBefore('/')
                return WebLink(trimmed, "intent", host.lowercase(), host, false, false,
                    trimmed.lowercase(), inner?.site ?: host, inner?.suffix ?: "", false, false, inner)
            }
            if (scheme == "data" || scheme == "javascript") {
                return WebLink(trimmed, scheme, "", scheme + ":", false, false,
                    trimmed.lowercase(), "", "", false, false)
            }
            return null
        }

        val body = if (scheme == null) trimmed else trimmed.substring(schemeMatch!!.range.last + 1)
        // Backslashes are rewritten as slashes before the authority splits.
        val strict = body.replace('\\', '/').trimStart('/')

        // Authority ends at the first path/query/fragment delimiter.
        val authorityEnd = strict.indexOfFirst { it == '/' || it == '?' || it == '#' }
            .let { if (it < 0) strict.length else it }
        val authority = strict.substring(0, authorityEnd)
        val hasUserinfo = authority.contains('@')
        val rawHost = authority.substringAfterLast('@')
        // Bracketed IPv6 host: take the bracket and any :port that follows it, so the
        // colons inside the address are not mistaken for a port boundary.
        val hostOnly = when {
            rawHost.startsWith("[") -> rawHost.substringBefore(']') + "]"
            else -> rawHost.substringBefore(':')
        }
        val host = decode(hostOnly).lowercase().trimEnd('.')
        if (host.isEmpty()) return null

        val path = decode(strict.substring(authorityEnd)).lowercase()
        // A redirector's target is taken from the path as sent, then decoded once.
        val sentPath = strict.substring(authorityEnd).lowercase()

        // IP hosts first.
        ipHost(host)?.let { ip ->
            val inner = unwrap(host, sentPath, depth)
            return WebLink(trimmed, scheme ?: "http", ip, ip, true, hasUserinfo,
                path, ip, "", false, false, inner)
        }

        if (!HOST_CHARS.matches(host)) return null

        // IDN both ways, then the public suffix list.
        val rawUni = host.any { it.code > 0x7F } || host.split('.')
            .any { it.startsWith("xn--") }
        val ascii = try {
            IDN.toASCII(host, IDN.ALLOW_UNASSIGNED).lowercase()
        } catch (e: Throwable) {
            return null // unreadable host
        }
        val display = try {
            IDN.toUnicode(ascii, IDN.ALLOW_UNASSIGNED)
        } catch (e: Throwable) {
            host
        }

        val (suffix, known) = Psl.suffixOf(ascii)
        val site = Psl.siteOf(ascii, suffix)
        val knownHosting = known || HOSTING_EXTRA.any { ascii == it || ascii.endsWith(".$it") }
        val innerLink = unwrap(ascii, sentPath, depth)
        return WebLink(trimmed, scheme ?: "http", ascii, display, false, hasUserinfo,
            path, site, suffix, knownHosting, rawUni, innerLink)
    }

    /** If this link traps the real destination inside itself, read that instead. */
    private fun unwrap(host: String, path: String, depth: Int): WebLink? {
        if (depth >= 3) return null // bounded depth
        val target = when {
            // Google /url redirector
            Regex("""(^|\.)google\.[a-z.]+$""").containsMatchIn(host) && path.startsWith("/url") ->
                unwrapParam(path, "q") ?: unwrapParam(path, "url")
            Regex("""(^|\.)google\.[a-z.]+$""").containsMatchIn(host) && path.startsWith("/amp/s/") ->
                "https://" + path.removePrefix("/amp/s/")
            host.endsWith(".cdn.ampproject.org") && path.startsWith("/c/s/") ->
                "https://" + path.removePrefix("/c/s/")
            host.endsWith(".cdn.ampproject.org") && path.startsWith("/c/") ->
                "http://" + path.removePrefix("/c/")
            // Facebook / Instagram link shims
            host in setOf("l.facebook.com", "lm.facebook.com", "l.messenger.com", "l.instagram.com") ->
                unwrapParam(path, "u")
            // YouTube interstitial
            (host == "youtube.com" || host.endsWith(".youtube.com")) && path.startsWith("/redirect") ->
                unwrapParam(path, "q")
            // translate.goog: rebuild the origin host, which encodes '.' as '-'
            host.endsWith(".translate.goog") -> {
                val rebuilt = host.removeSuffix(".translate.goog")
                    .replace("--", "\u0000").replace('-', '.').replace('\u0000', '-')
                "https://$rebuilt$path"
            }
            // Generic ?url= style redirectors, only when they carry a URL
            else -> REDIRECT_PARAMS.firstNotNullOfOrNull { name ->
                unwrapParam(path, name)?.takeIf {
                    val decoded = decode(it)
                    decoded.startsWith("http://", true) || decoded.startsWith("https://", true)
                }
            }
        } ?: return null
        return read(decode(target), depth + 1)
    }

    private fun unwrapParam(path: String, name: String): String? =
        Regex("[?&;]" + name + "=([^&#]*)").find(path)?.groupValues?.get(1)

    /** An IP host in any of its forms, as the dotted quad it resolves to. */
    private fun ipHost(host: String): String? {
        if (host.startsWith("[") && host.endsWith("]")) return host // IPv6 literal
        val parts = host.split('.')
        if (parts.isEmpty() || parts.last().isEmpty()) return null
        if (!NUMBER.matches(parts.last())) return null
        val nums = parts.map { p -> number(p) ?: return null }
        if (nums.size > 4) return null
        // One part = whole address; last part fills the remaining bytes.
        var ip = 0L
        val lastIndex = nums.size - 1
        for (i in 0 until lastIndex) {
            if (nums[i] > 255) return null
            ip = ip or (nums[i] shl (8 * (3 - i)))
        }
        val last = nums.last()
        val remainingBytes = 5 - nums.size // bytes lastIndex..3
        if (last >= (1L shl (8 * remainingBytes))) return null
        ip = ip or last
        return (0..3).joinToString(".") { ((ip shr (8 * (3 - it))) and 0xFF).toString() }
    }

    private fun number(p: String): Long? = when {
        p.startsWith("0x") -> p.removePrefix("0x").ifEmpty { "0" }.toLongOrNull(16)
        p.length > 1 && p.startsWith("0") -> p.toLongOrNull(8)
        else -> p.toLongOrNull()
    }

    /** One decode; on failure the input comes back unchanged. */
    private fun decode(s: String): String = try {
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (e: Throwable) {
        s
    }

    // --- fixed risk lists --------------------------------------------------

    // Hosting domains checked when the public suffix list doesn't mark one.
    private val HOSTING_EXTRA = setOf(
        "netlify.app", "vercel.app", "wixsite.com", "weebly.com", "000webhostapp.com",
        "github.io", "pages.dev", "glitch.me", "onrender.com", "herokuapp.com",
        "repl.co", "webflow.io", "framer.website", "godaddysites.com",
        "business.site", "sites.google.com", "script.google.com",
        "storage.googleapis.com", "firebasestorage.googleapis.com",
    )
}
