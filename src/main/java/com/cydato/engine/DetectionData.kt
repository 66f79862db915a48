package com.cydato.engine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Parsed detection data: scam phrases, regex patterns, brands and host lists.
 * [EMPTY] holds no entries at all.
 */
class DetectionData(
    val phrases: List<ScamPhrase> = emptyList(),
    val patterns: List<Pair<Regex, String>> = emptyList(),
    val brands: List<Brand> = emptyList(),
    val officialDomains: Set<String> = emptySet(),
    val tunnels: Set<String> = emptySet(),
    val freeHosting: Set<String> = emptySet(),
    val reportedDomains: Set<String> = emptySet(),
) {
    /**
     * Counts entries after filtering. Host sets hold each name once, while phrases and patterns
     * may repeat.
     */
    val size: Int
        get() = phrases.size + patterns.size + brands.size + officialDomains.size +
            tunnels.size + freeHosting.size + reportedDomains.size

    companion object {
        val EMPTY = DetectionData()

        /**
         * Maximum length of one regex as text in a feed. Longer patterns are dropped
         * before they are compiled; this complements the match budget, it does not
         * replace it.
         */
        const val MAX_PATTERN_LENGTH = 300

        /** Lowercase host name with at least two labels. */
        private val HOST = Regex(
            """^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$"""
        )

        /** A brand keyword: 3 to 30 lowercase letters or digits. */
        private val WORD = Regex("""^[a-z0-9]{3,30}$""")

        /**
         * Tolerant parser: a malformed item is discarded, a missing array is empty.
         *
         * [knownCards] = the known card ids. A phrase or pattern that refers to an
         * unknown card is dropped; a brand may have no card, but not an unknown one.
         */
        fun parse(element: JsonElement?, knownCards: Set<String>): DetectionData {
            // A null or non-object root yields EMPTY instead of failing the whole feed.
            val o = element as? JsonObject ?: return EMPTY

            val phrases = o.items("phrases").mapNotNull { p ->
                val text = p.text("text")?.trim()?.lowercase()
                // A missing or unknown card drops the phrase, so every kept phrase points at a
                // known card.
                val card = p.text("card")?.takeIf { it in knownCards }
                // A missing lang means "en". A code no Lang entry has drops the phrase.
                val lang = Lang.entries.find { it.code == (p.text("lang") ?: "en") }
                // A missing or non-integer weight counts as 1. Out-of-range weights are dropped
                // below, not clamped.
                val weight = (p["weight"] as? JsonPrimitive)?.intOrNull ?: 1
                // The length is checked after trimming, so "  ab " (two letters) is rejected.
                if (text == null || card == null || lang == null ||
                    text.length !in 3..200 || weight !in 1..3
                ) null else ScamPhrase(text, card, weight, lang)
            }

            // Order matters: length and card are checked before compiling, so rejected items never
            // reach Regex().
            val patterns = o.items("patterns").mapNotNull { p ->
                // Bound before compiling: too-long regex text never reaches Regex()'s parser.
                val rx = p.text("regex")?.takeIf { it.length <= MAX_PATTERN_LENGTH }
                val card = p.text("card")?.takeIf { it in knownCards }
                // A pattern that fails to compile is dropped alone; the rest of the feed stays.
                if (rx == null || card == null) null
                else runCatching { Regex(rx) }.getOrNull()?.let { it to card }
            }

            val brands = o.items("brands").mapNotNull { b ->
                val word = b.text("word")?.lowercase()?.takeIf { it.matches(WORD) }
                // The name keeps its case. It must have 1 to 40 characters after trimming.
                val name = b.text("name")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 40 }
                val card = b.text("card")   // optional: a brand can be general
                // A null card is allowed; a present but unknown one drops the brand.
                if (word == null || name == null || (card != null && card !in knownCards)) null
                else Brand(word, name, card)
            }

            // Host lists are lowercased and deduplicated, so "A.com" and "a.com" become one entry.
            return DetectionData(
                phrases = phrases,
                patterns = patterns,
                brands = brands,
                officialDomains = o.hosts("officialDomains"),
                tunnels = o.hosts("tunnels"),
                freeHosting = o.hosts("freeHosting"),
                reportedDomains = o.hosts("reportedDomains"),
            )
        }

        /** Missing array / wrong type -> empty, rather than an error. */
        private fun JsonObject.items(key: String): List<JsonObject> =
            (this[key] as? JsonArray ?: JsonArray(emptyList()))
                .mapNotNull { it as? JsonObject }

        /** The string value of a field, or null if it is missing or not a string. */
        private fun JsonObject.text(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        /**
         * Domain lists: entries that are not host names are silently ignored, so one
         * bad entry does not wipe out the whole list.
         */
        private fun JsonObject.hosts(key: String): Set<String> =
            (this[key] as? JsonArray ?: JsonArray(emptyList())).mapNotNull {
                (it as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase()
            }.filter { it.length <= 100 && it.matches(HOST) }.toSet()
    }
}

/**
 * Regex search under a step budget: an expensive regex from a feed must not hang or
 * crash the caller. A budget overrun counts as "no match".
 */
internal fun Regex.containsWithin(text: String, budget: Int = 200_000): Boolean =
    try {
        // An overrun surfaces as BudgetExceeded, which is caught below.
        containsMatchIn(BudgetedText(text, Budget(budget)))
    } catch (e: BudgetExceeded) {
        // A pattern that runs out of budget cannot raise a verdict.
        false
    } catch (e: StackOverflowError) {
        // A regex that blows the stack inside the regex engine also counts as "no match".
        false
    }
