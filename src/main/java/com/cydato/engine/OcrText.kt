package com.cydato.engine

/**
 * Normalizes raw screen-reader text by stitching OCR line-wrap artifacts
 * back into the tokens they broke.
 */
object OcrText {
    /**
     * Labels need two or more characters; without a scheme at least two labels are required, so a
     * bare word never matches.
     */
    private const val HOST = "(?:https?://[a-z0-9-]{2,}(?:\\.[a-z0-9-]{2,})*|[a-z0-9-]{2,}(?:\\.[a-z0-9-]{2,})+)"

    /** A scheme mangled by OCR: spaces around the colon and slashes, a slash
     *  read as l or |, or "h" read as "b". → "http(s)://", the s preserved. */
    private val SCHEME = Regex("""\b[bh]ttp(s?)\s*:\s*(?:/\s*[/l|]|[l|]\s*/|/)\s*""", RegexOption.IGNORE_CASE)

    /** host<ws>.tld where the dot is at line start (next line) → host+tld. */
    private val BREAK_BEFORE_DOT = Regex("($HOST)[ \\t]*\\n\\s*(\\.[a-z])", RegexOption.IGNORE_CASE)

    /** root.<ws>tld continues on next line → join without dot/space. */
    private val BREAK_AFTER_DOT = Regex("($HOST\\.)[ \\t]*\\n\\s*([a-z0-9])", RegexOption.IGNORE_CASE)

    /** A suffix such as ".gov" or ".co" at line end with "in" on the next
     *  line and its dot lost → join as ".in". */
    private val BREAK_LOST_DOT = Regex("($HOST\\.(?:gov|nic|co|org|ac|edu|net|res))[ \\t]*\\n\\s*in(?=[\\s/l|.]|$)", RegexOption.IGNORE_CASE)

    /** OCR misreads the ₹ glyph as E/F/% in front of Indian-format
     *  amounts ("E1,00,000", "F1,66,000.00", "%50,000/-") — normalized to
     *  ₹ here. Fuel quantities ("5 petrol", "20 diesel") are left alone,
     *  and the trailing look-ahead requires a comma-grouped amount or a
     *  "/-" suffix, or a preceding money word. */
    private val RUPEE = Regex("(?<![\\p{L}\\p{N}])[E%F]\\s?(?!\\d+\\s*(?i:petrol|fuel|diesel|ethanol|blend|cng)\\b)(?=\\d{1,3}(?:,\\d{2,3})+\\b|\\d+(?:\\.\\d{1,2})?\\s?/-)")
    private val RUPEE_AFTER_MONEY_WORD = Regex("""\b((?i:pay|fine|amount|penalty|fee|charges?|bill|due))\s+[E%F]\s?(?!\d+\s*(?i:petrol|fuel|diesel|ethanol|blend|cng)\b)(?=\d)""")

    /** OCR reads lowercase "in" as "ln" after a dot. */
    private val LN_FOR_IN = Regex("(?<=[a-z0-9]\\.)ln(?=[/\\s]|$)", RegexOption.IGNORE_CASE)

    fun clean(raw: String): String {
        var text = SCHEME.replace(raw) { "http" + it.groupValues[1] + "://" }
        // Two passes, because matches never overlap, so a host broken across two line breaks needs
        // a second join.
        repeat(2) {
            // Example: "site.gov\nin/x" becomes "site.gov.in/x".
            text = BREAK_LOST_DOT.replace(text) { m -> "${m.groupValues[1]}.in" }
            text = BREAK_BEFORE_DOT.replace(text) { m -> "${m.groupValues[1]}${m.groupValues[2]}" }
            text = BREAK_AFTER_DOT.replace(text) { m -> "${m.groupValues[1]}${m.groupValues[2]}" }
        }
        // Runs before RUPEE so "fine E500" still gets ₹ without comma grouping or a "/-" suffix.
        text = RUPEE_AFTER_MONEY_WORD.replace(text) { m -> "${m.groupValues[1]} ₹" }
        text = RUPEE.replace(text, "₹")
        return LN_FOR_IN.replace(text, "in")
    }

}
