package com.cydato.engine

import java.net.IDN
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

class LinkChecker(
    private val brands: List<LinkBrand> = LinkBrands.ALL,
    private val officialBankDomains: Set<String> = BankLists.OFFICIAL_DOMAINS,
    private val reported: Set<String> = emptySet(),
    feedTunnels: Set<String> = emptySet(),
) {
    private val tunnels = TUNNELS + feedTunnels
    private val owned: Set<String> = brands.flatMap { it.owned }.toSet() + officialBankDomains

    fun check(raw: String, riskyMoment: Boolean = false): LinkVerdict? =
        LinkReader.read(raw)?.let { check(it, riskyMoment) }

    fun check(link: WebLink, riskyMoment: Boolean = false): LinkVerdict {
        val inner = innermost(link)
        // The worse level anywhere in a chain wins (a .vip behind a bit.ly is still a .vip).
        var v = if (inner !== link) {
            val a = judge(inner)
            val b = judge(link)
            if (a.level < b.level) b else a
        } else {
            judge(link)
        }
        if (!riskyMoment) return v
        val cheapSite = inner.onHosting ||
            inner.suffix.substringAfterLast('.') in RISKY_ENDINGS
        v = when {
            v.level == LinkLevel.AMBER && v.sign == LinkSign.SHORT_LINK -> v
            // A risky-ending site we could not name stays AMBER
            v.level == LinkLevel.AMBER && v.sign == LinkSign.RISKY_ENDING -> v
            v.level == LinkLevel.AMBER -> v.copy(level = LinkLevel.RED)            // any other AMBER turns RED at a risky moment
            v.level == LinkLevel.NONE && !v.trustedSite && cheapSite ->
                LinkVerdict(LinkLevel.AMBER, LinkSign.RISKY_MOMENT, v.site, null, null, v.link)
            else -> v
        }
        return v
    }

    private fun innermost(l: WebLink): WebLink {
        var x = l
        while (x.inner != null) x = x.inner!!
        return x
    }

    private fun verdictOf(
        link: WebLink,
        level: LinkLevel,
        sign: LinkSign? = null,
        brand: LinkBrand? = null,
        trusted: Boolean = false,
    ) = LinkVerdict(level, sign, displaySite(link), brand?.name, brand?.scamType, link, trusted)

    private fun judge(l: WebLink): LinkVerdict {
        val site = l.site.ifEmpty { l.host }
        when (l.scheme) {
            "intent" -> return verdictOf(l, LinkLevel.NONE)
            "data", "javascript" -> return verdictOf(l, LinkLevel.RED, LinkSign.NOT_A_PAGE)
        }
        if (l.userinfo) return verdictOf(l, LinkLevel.RED, LinkSign.ADDRESS_TRICK)

        if (l.isIp) {
            // Private, loopback and link-local addresses are not judged.
            return if (isPrivateIp(l.host)) verdictOf(l, LinkLevel.NONE)
            else verdictOf(l, LinkLevel.RED, LinkSign.IP_ADDRESS)
        }
        if (APP_FILE.containsMatchIn(l.path)) return verdictOf(l, LinkLevel.RED, LinkSign.APP_FILE)

        val official = isOfficial(l.host)
        if (!official && BANK_IN.containsMatchIn(l.host) && l.suffix != "bank.in")
            return verdictOf(l, LinkLevel.RED, LinkSign.BANK_IN_LOOKALIKE)
        if (official) return verdictOf(l, LinkLevel.NONE, trusted = true)

        if (reported.any { l.host == it || l.host.endsWith(".$it") })
            return verdictOf(l, LinkLevel.RED, LinkSign.REPORTED_SCAM)

        val brand = brandIn(l)
        if (brand != null) {
            // Is the brand this site's own name, the label right before the ending?
            val inOwnName = brandIn(l, siteOnly = true) != null
            // Anything the brand cannot explain on its own is part of the trick.
            val residue = (l.host + " " + l.path).let { s ->
                (brand.words + brand.aliases).fold(s) { r, w -> r.replace(w, " ") }
            }
            val lureHere = LURE.containsMatchIn(residue)
            val fakeFullAddress = FAKE_FULL.containsMatchIn(l.host)
            val riskyEnding = l.suffix.substringAfterLast('.') in RISKY_ENDINGS
            val business = BUSINESS_PLATFORMS.any { l.host.endsWith(".$it") }
            val appLinkHost = APP_LINK_SERVICES.any { l.host.endsWith(".$it") }
            // An app-link service carrying the brand as its first label is the brand's own deep link.
            if (appLinkHost && brand.words.contains(l.host.substringBefore('.')))
                return verdictOf(l, LinkLevel.NONE)
            return when {
                // A real platform with the brand as its tenant and no lure.
                business && !lureHere -> verdictOf(l, LinkLevel.AMBER, LinkSign.BRAND, brand)
                // The brand is the site's name, or sits beside a lure, a fake address shape,
                // a risky ending or free hosting → RED.
                inOwnName || fakeFullAddress || lureHere || riskyEnding || l.onHosting ->
                    verdictOf(l, LinkLevel.RED, LinkSign.BRAND, brand)
                // A bare brand deeper in an ordinary domain
                else -> verdictOf(l, LinkLevel.AMBER, LinkSign.BRAND, brand)
            }
        }
        if (l.nonEnglish) return verdictOf(l, LinkLevel.AMBER, LinkSign.NON_ENGLISH_LETTERS)

        // Trusted sites just pass
        if (site in LinkBrands.TRUSTED_SHORT || l.host in LinkBrands.TRUSTED_SHORT) return verdictOf(l, LinkLevel.NONE)
        // Map links pass
        if (l.host == "www.google.com" && l.path.startsWith("/maps")) return verdictOf(l, LinkLevel.NONE)
        // A tunnel points at someone's own machine.
        if (tunnels.any { l.host == it || l.host.endsWith(".$it") })
            return verdictOf(l, LinkLevel.AMBER, LinkSign.TUNNEL)
        if (site in SHORTENERS || l.host in SHORTENERS)
            return verdictOf(l, LinkLevel.AMBER, LinkSign.SHORT_LINK)

        val words = l.host + " " + l.path
        val lure = LURE.containsMatchIn(words)
        val brandInPath = brands.firstOrNull { b -> b.words.any { Regex("(^|[^a-z])" + it + "([^a-z]|$)").containsMatchIn(l.path) } }
        if (l.onHosting && (lure || brandInPath != null))
            return if (brandInPath != null) verdictOf(l, LinkLevel.RED, LinkSign.BRAND, brandInPath)
            else verdictOf(l, LinkLevel.AMBER, LinkSign.FREE_SITE_WITH_LURE)

        // A risky ending is treated like free hosting.
        // The lure alone is AMBER: "refund.help" may be telling someone how to refund.
        if (l.suffix.substringAfterLast('.') in RISKY_ENDINGS && (lure || brandInPath != null))
            return if (brandInPath != null) verdictOf(l, LinkLevel.RED, LinkSign.BRAND, brandInPath)
            else verdictOf(l, LinkLevel.AMBER, LinkSign.RISKY_ENDING_WITH_LURE)

        // A government-shaped name together with an action word
        if (GOVT_WORDS.containsMatchIn(l.host) &&
            APPLY_WORDS.containsMatchIn(GOVT_WORDS.replace(words, " "))
        ) return verdictOf(l, LinkLevel.AMBER, LinkSign.GOVERNMENT_WORD)

        // Two or more scam words in the NAME, at least one of them a trick word —
        // "pay-refund.xyz", whatever ending it carries. One word alone is not enough.
        val nameWords = scamWordsIn(l.site.removeSuffix(l.suffix).trimEnd('.'))
        if (nameWords.size >= 2 && nameWords.any { it in TRICK_WORDS })
            return verdictOf(l, LinkLevel.AMBER, LinkSign.SCAM_WORDS)

        // An unknown site on a very risky ending → AMBER, never RED.
        if (l.suffix.substringAfterLast('.') in VERY_RISKY_ENDINGS && !l.onHosting)
            return verdictOf(l, LinkLevel.AMBER, LinkSign.RISKY_ENDING)

        return verdictOf(l, LinkLevel.NONE)
    }

    /** Exact domain, or any subdomain of it. String.endsWith alone would pass off fakexul.com as xul.com. */
    fun isOfficial(host: String) =
        OFFICIAL_SUFFIXES.any { host == it || host.endsWith(".$it") } || owned.any { host == it || host.endsWith(".$it") }

    /**
     * The brand, if any, that this host's name stands for. The name is read three ways:
     *  - plain      its parts, plus each pair of neighbouring parts joined
     *  - skeleton   the display host with look-alike letters folded (see skeletonOf)
     *  - digitSplit the plain parts split once more
     *
     * siteOnly restricts the match to the site's own LABEL (the piece before the ending).
     */
    private fun brandIn(l: WebLink, siteOnly: Boolean = false): LinkBrand? {
        val full = l.host.removeSuffix(l.suffix).trimEnd('.')
        val name = if (siteOnly) full.substringAfterLast('.') else full
        if (name.isEmpty()) return null
        val parts = name.split('.').map { it.split('-').filter { s -> s.isNotEmpty() } }
        val plain = parts.flatten() + parts.flatMap { p -> p.zipWithNext { a, b -> a + b } }
        val site = l.displayHost.removeSuffix(l.suffix).trimEnd('.')
            .split('.').let { if (siteOnly) listOf(it.last()) else it }
        val skeleton = site.flatMap { skeletonOf(it).split('-') }.filter { it.isNotEmpty() }
        val digitSplit = plain.flatMap { Regex("\\d+").split(it) }.filter { it.isNotEmpty() }
        val veryRisky = l.suffix.substringAfterLast('.') in VERY_RISKY_ENDINGS
        for (b in brands) {
            for (w in b.aliases) {
                val t = plain + digitSplit
                if (t.contains(w) && t.any { it != w && (it in JOINED || LURE.matches(it)) }) return b
            }
            for (w in b.words) {
                if (plain.any { matches(it, w, b, veryRisky) } || digitSplit.any { matches(it, w, b, veryRisky) }) return b
                if (skeleton.any { it == w || matches(it, w, b, veryRisky) } && skeleton != plain) return b
                // A one-letter slip of a long brand word; on very risky endings one junk
                // letter at the end is dropped before comparing.
                if (w.length >= 5 && plain.any { typo(it, w) || (veryRisky && typo(junkless(it, w), w)) }) return b
            }
        }
        return null
    }

    /** A keyboard error that added a letter behind a junk one: cashbackkk → cashbackk → cashback. */
    private fun junkless(token: String, w: String) =
        if (token.length == w.length + 2) token.dropLast(1) else token

    /**
     * Whether [token] stands for the brand word [w]: exact; the word followed by a short run of
     * letters; for banks, the word joined to a known join word or prefix; for long non-bank
     * words, the word joined to a join word, a prefix, digits, or another brand's word.
     */
    private fun matches(token: String, w: String, b: LinkBrand, veryRisky: Boolean = false): Boolean {
        if (token == w) return true
        if (token.length > w.length && token.startsWith(w)) {
            val rest = token.removePrefix(w)
            if (rest.all { it.isLetter() } && (
                    (!b.requiresDomainOrAliasEvidence && w.length >= 8 && rest.length <= 4) ||
                    (veryRisky && w.length >= 4 && rest.length <= 3)
                )
            ) return true
        }
        if (b.requiresDomainOrAliasEvidence && token.startsWith(w) && token.removePrefix(w) in JOINED) return true
        if (b.requiresDomainOrAliasEvidence && token.endsWith(w) && (token.removeSuffix(w)) in JOIN_PREFIX) return true
        // Non-bank words of 5+ letters joined at either end
        if (!b.requiresDomainOrAliasEvidence && w.length >= 5 && token.length > w.length &&
            (token.startsWith(w) || token.endsWith(w))
        ) {
            val rest = if (token.startsWith(w)) token.removePrefix(w) else token.removeSuffix(w)
            if (rest in JOINED || rest in JOIN_PREFIX) return true
            // The rest is a number, or another brand's word
            return rest.all { it.isDigit() } || brands.any { rest in it.words }
        }
        return false
    }

    /**
     * A brand word one slip off — a letter added, dropped or changed, or two letters
     * swapped — starting with the same letter, and not an ordinary word.
     */
    private fun typo(token: String, w: String): Boolean =
        token != w && token.isNotEmpty() && token[0] == w[0] &&
            token !in COMMON_WORDS &&
            abs(token.length - w.length) <= 1 && distance(token, w) == 1

    /** Edit distance counting a swap of two neighbouring letters as one edit. */
    private fun distance(a: String, b: String): Int {
        val d = Array(a.length + 1) { IntArray(b.length + 1) }
        for (i in 0..a.length) d[i][0] = i
        for (j in 0..b.length) d[0][j] = j
        for (i in 1..a.length) {
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                d[i][j] = min(d[i - 1][j] + 1, min(d[i][j - 1] + 1, d[i - 1][j - 1] + cost))
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                    d[i][j] = min(d[i][j], d[i - 2][j - 2] + 1)
                }
            }
        }
        return d[a.length][b.length]
    }

    /** The site in Unicode where it can be decoded, else the display host. */
    private fun displaySite(l: WebLink): String =
        if (!l.isIp && l.site.isNotEmpty()) {
            runCatching { IDN.toUnicode(l.site, IDN.ALLOW_UNASSIGNED) }.getOrDefault(l.site)
        } else {
            l.displayHost
        }

    companion object {
        /** Look-alike letters from other scripts, folded to the Latin letter they imitate. */
        private val CONFUSABLE: Map<Char, Char> = mapOf(
            '\u0430' to 'a', '\u0435' to 'e', '\u043e' to 'o', '\u0440' to 'p', '\u0441' to 'c',
            '\u0445' to 'x', '\u0443' to 'y', '\u0456' to 'i', '\u0458' to 'j', '\u0455' to 's',
            '\u0501' to 'd', '\u04bb' to 'h', '\u04cf' to 'l', '\u051b' to 'q', '\u051d' to 'w',
            '\u043a' to 'k', '\u043c' to 'm', '\u043d' to 'h', '\u0442' to 't', '\u0432' to 'b',
            '\u044c' to 'b',
            '\u03b1' to 'a', '\u03bf' to 'o', '\u03c1' to 'p', '\u03bd' to 'v', '\u03b9' to 'i',
            '\u03ba' to 'k', '\u03b5' to 'e', '\u03c4' to 't', '\u03c5' to 'u', '\u03c7' to 'x',
            '\u03c9' to 'w',
            '\u0585' to 'o', '\u057d' to 'u', '\u0581' to 'g', '\u0570' to 'h',
            '\u0261' to 'g', '\u0131' to 'i', '\u0269' to 'i', '\u217c' to 'l',
            '\uff53' to 's', '\uff42' to 'b', '\uff49' to 'i',
        )
        private val OFFICIAL_SUFFIXES = listOf("gov.in", "nic.in", "bank.in", "fin.in", "mil.in")
        private val APP_FILE =
            Regex("""\.(apk|xapk|apks|apkm|aab|exe|msi|scr)($|[?#/;])""")
        /** The host, not the last letters: bankin03.com ends in com, but imitates bank.in */
        private val BANK_IN = Regex("""(^|[.-])bank[.-]?in[.-]|(^|[.-])bankin([.-]|$)|[a-z0-9]bankin\.""")

        /** Words that may be joined to a brand word and still count as that brand. */
        internal val JOINED = setOf(
            "bank", "online", "net", "netbanking", "banking",
            "update", "verify", "yono", "rewards", "reward", "care", "support", "login", "secure", "refund", "claim",
            "offer", "offers", "gift", "pay", "payment", "points", "bonus", "cashback", "help", "service", "services",
            "portal", "app", "card", "cards", "loan", "loans", "credit", "sale", "sales", "deal", "deals", "track",
            "tracking", "parcel", "status", "bill", "bills", "booking", "recharge", "apply", "registration", "form",
            "scheme", "yojana", "kyc", "rekyc", "official", "customer", "helpline", "center", "centre", "kendra", "sim",
            "india",
        )

        /** Endings that alone make an unknown site AMBER. */
        internal val VERY_RISKY_ENDINGS = setOf(
            "vip", "xyz", "top", "cc", "cyou",
            "icu", "sbs", "bond", "cfd", "lat", "qpon", "buzz",
        )
        /** Prefixes that, put in front of a bank's word, still count as that bank. */
        internal val JOIN_PREFIX = setOf(
            "my", "e", "m", "go", "get", "new",
            "secure", "login", "verify", "update", "online", "help",
        )
        /** Ordinary words one slip away from a brand word; never counted as typos. */
        private val COMMON_WORDS = setOf(
            "delivery", "deliveries", "india", "indian", "index", "amazing",
            "payment", "payments", "airtime", "express", "amaron", "canada", "canary", "census", "phonep",
            "coin", "fidex", "bharatgps", "cangra", "grow", "instacart", "mantra", "montra", "dream1",
        )
        private val FAKE_FULL = Regex("""[.-]www[.-]|^www-|[.-](com|co[.-]in|net|org|gov[.-]in)[.-]""")
        /** Deep-link services that carry a brand's own links. */
        private val APP_LINK_SERVICES = setOf("onelink.me", "app.link")
        /** Platforms where brands run their own tenant sites. */
        private val BUSINESS_PLATFORMS = setOf(
            "my.site.com", "force.com", "salesforce-sites.com", "darwinbox.in",
            "freshdesk.com", "zendesk.com", "zohopublic.in", "service-now.com",
        )
        /** Link shorteners. */
        private val SHORTENERS = setOf(
            "bit.ly", "tinyurl.com", "goo.gl",
            "t.ly", "is.gd", "v.gd", "ow.ly", "cutt.ly", "rb.gy", "shorturl.at", "tiny.cc", "bitly.com", "rebrand.ly",
            "buff.ly", "s.id", "shorte.st", "adf.ly", "bl.ink", "short.io", "t2m.io", "tny.im", "urlz.fr", "clck.ru",
            "qr.ae", "x.gd", "cutt.us", "u.to", "short.gy", "snip.ly", "soo.gd", "shrtco.de", "dub.sh",
            "kutt.it", "tr.ee", "bit.do", "hyperurl.co", "surl.li", "ln.run",
        )

        private val TUNNELS = setOf(
            "trycloudflare.com", "ngrok.io", "ngrok.app", "ngrok.dev", "ngrok-free.app",
            "ngrok-free.dev", "r2.dev", "loca.lt", "localtunnel.me", "serveo.net",
            "serveousercontent.com", "localhost.run", "lhr.life", "pinggy.link", "pinggy.online",
            "tunnelmole.net", "loophole.site", "devtunnels.ms", "duckdns.org",
        )
        /** Scam words looked for inside a site's name. */
        private val NAME_WORDS_LONG = listOf(
            "refund", "reward",
            "cashback", "bonus", "lottery", "lucky", "winner", "prize", "redeem", "claim",
            "instant", "approved", "approval",
            "verify", "verification", "update", "secure", "unlock", "blocked", "suspend",
            "penalty", "challan", "notice", "arrest", "police", "warrant",
            "customs", "parcel", "redelivery", "helpline", "helpdesk", "customercare",
            "trading", "invest", "profit", "double",
            "recharge", "offer", "payment",
            "sharemarket", "allotment", "electricity",
        )

        /** Name words of which at least one must be present for a SCAM_WORDS verdict. */
        private val TRICK_WORDS = setOf(
            "kyc", "otp", "vip", "fine",
            "refund",          "reward",          "cashback", "bonus", "lottery", "lucky",
            "winner",
            "prize", "redeem", "claim", "approved", "approval",         "verify", "verification", "update", "secure",
            "unlock", "blocked", "suspend", "penalty", "challan",
            "notice", "arrest", "warrant", "helpline", "helpdesk", "customercare",
            "sharemarket", "allotment",
        )

        // Short words, only counted when a whole name part splits into known words
        private val NAME_WORDS_SHORT = listOf(
            "kyc", "otp", "win", "vip", "pay", "fine", "loan", "cash",
            "gift", "earn", "task", "bet",
            "bill", "free", "job", "apply", "group",
        )

        /**
         * Cheap endings often used for scams. A lure or a brand in the path on one of these
         * is enough for a warning.
         */
        private val RISKY_ENDINGS = setOf(
            "top", "xyz", "icu", "sbs", "bond",
            "help", "win", "lol", "shop", "cfd",
            "fun", "cyou", "buzz", "click", "rest",
            "today", "monster", "quest", "online", "site",
            "live", "store", "vip", "work", "info", "club",
        )

        /** Bait words in a host or path; the short ones only as whole words. */
        private val LURE = Regex(
            """(kyc|verify|verification|update|refund|reward|redeem|claim|bonus|cashback|gift|prize|lottery|lucky|winner|login|signin|secure|unlock|blocked|suspend|aadhaa?r|challan|penalty|subsidy|free-?recharge|recharge-?offer|account-?update|pan-?card|parcel|redelivery|customs|police|arrest|warrant|helpline|customer-?care)|(^|[^a-z])(otp|kbc|pan|upi)([^a-z]|$)""",
        )

        /** Government-scheme words in a host. */
        private val GOVT_WORDS = Regex("""(yojana|pradhan-?mantri|subsidy|ration-?card|awas|ayushman|govt|gov-in|govin)""")
        /** ...and an action word beside it turns a sign into the trap. */
        private val APPLY_WORDS = Regex("""(apply|register|registration|form|fee|payment|claim|kyc|refund|subsidy-?amount|online-?apply)""")

        /*
         * A checker with the feed's brands added to the built-in ones, and the feed's official
         * domains, reported domains and tunnels.
         */
        fun withFeed(extra: DetectionData, officialDomains: Set<String> = BankLists.OFFICIAL_DOMAINS) = LinkChecker(
            brands = LinkBrands.ALL + extra.brands.groupBy { it.name }.map { (name, list) ->
                LinkBrand(name, list.map { it.word.lowercase(Locale.ROOT) }.distinct(), emptyList(), list.firstNotNullOfOrNull { it.cardId })
            },
            officialBankDomains = officialDomains + extra.officialDomains,
            reported = extra.reportedDomains,
            feedTunnels = extra.tunnels,
        )

        /** A label lowercased, with look-alike letters folded to Latin ones. */
        fun skeletonOf(label: String): String {
            val folded = label.lowercase(Locale.ROOT).map { CONFUSABLE[it] ?: it }.joinToString("")
            return folded.replace("0", "o").replace("1", "l")
                .replace("rn", "m").replace("vv", "w")
        }

        /** The scam words hidden inside a name. */
        internal fun scamWordsIn(name: String): Set<String> {
            val found = LinkedHashSet<String>()
            for (part in name.lowercase(Locale.ROOT).split('-', '.')) {
                if (part.isEmpty()) continue
                for (w in NAME_WORDS_LONG) if (w in part) found.add(w)
                // A part made only of known words adds all of them
                splitIntoWords(part)?.let { found.addAll(it)
                }
            }
            return found
        }

        /**
         * Splits [part] completely into known name words, each optionally followed by an 's',
         * or returns null when it cannot be split.
         */
        private fun splitIntoWords(part: String): List<String>? {
            val words = NAME_WORDS_LONG + NAME_WORDS_SHORT
            // best[i] = words covering part[0..i), or null
            val best = arrayOfNulls<List<String>>(part.length + 1)
            best[0] = emptyList()
            for (i in part.indices) {
                val segs = best[i] ?: continue
                for (w in words) {
                    if (part.startsWith(w, i)) {
                        val j = i + w.length
                        if (best[j] == null) best[j] = segs + w
                        // allow one trailing 's'
                        if (j < part.length && part[j] == 's' && best[j + 1] == null) best[j + 1] = segs + w
                    }
                }
            }
            return best[part.length]
        }

        /**
         * A local address: loopback and private IPv4 (10.x, 127.x, 172.16-31.x, 192.168.x),
         * link-local 169.254.x and the all-zero address; for IPv6, ::1 and a few prefixes.
         */
        internal fun isPrivateIp(ip: String): Boolean {
            if (ip.startsWith("[")) {
                val v6 = ip.trim('[', ']').lowercase(Locale.ROOT)
                return v6 == "::1" || v6.startsWith("fe80:") ||
                    v6.startsWith("fc") || v6.startsWith("fd")
            }
            val p = ip.split('.').mapNotNull { it.toIntOrNull() }
            if (p.size != 4) return false
            return p[0] == 10 || p[0] == 127 ||
                (p[0] == 172 && p[1] in 16..31) ||
                (p[0] == 192 && p[1] == 168) ||
                (p[0] == 169 && p[1] == 254) ||
                p.all { it == 0 }
        }
    }
}
