/*
 * Flags a message as a likely scam money ask by running fixed regexes in a fixed order: a
 * two-pattern gate first, then four sign patterns tried one after another. Callers must lowercase
 * the text first, because every pattern is written in lowercase only. The object keeps no mutable
 * state, and all regexes are built once.
 */
package com.cydato.engine

/**
 * Sign-of-scam classifier for money asks. Checks a lowercased message for a
 * payment verb together with a money marker, then for secrecy, an emergency,
 * a promise to pay back or explain later, or a request to pay another account.
 *
 * Returns null if the message is not a money ask, or if none of the
 * scam signs are present. Otherwise returns the first sign found.
 */
object StrangerMoneyAsk {

    /**
     * Word boundaries stop "pay" from matching inside longer words such as "payment", while the
     * stem alternatives accept any suffix.
     */
    private val VERB = Regex(
        "\\b(send|transfer|pay|gpay|google pay|phonepe|paytm)\\b" +
            "|\\bbhej\\w*|\\btransfer kar\\w*|\\bdaal do\\b|\\bdal do\\b"
    )

    /**
     * Matches a currency prefix before a digit, a comma-grouped or bare 3–6 digit number, a money
     * word, or a handle@suffix payment ID from the listed suffixes, so a payment ID alone counts
     * as a money marker.
     */
    private val MONEY = Regex(
        "(rs\\.?|₹|inr)\\s?\\d" +
            "|\\b\\d{1,3}(,\\d{2,3})+\\b|\\b\\d{3,6}\\b" +
            "|\\b(money|paise|paisa|rupees?|amount)\\b" +
            "|\\b[\\w.-]{2,}@(ok\\w+|ybl|ibl|axl|paytm|upi|apl|yapl|ptyes|ptsbi|ptaxis|pthdfc|icici|sbi|hdfcbank|axisbank)\\b"
    )

    private val SECRECY = Regex(
        "\\b(don'?t|do not|dont)\\s+tell\\b" +
            "|\\bkeep (it|this) (a )?secret\\b" +
            "|\\bbetween (us|you and me)\\b" +
            "|\\b(kisi|kisiko|kisi ko|papa|papa ko|mummy|mummy ko|ghar|ghar pe|ghar mein)\\b.{0,12}\\b(mat|na|nahi|nahin)\\s+bata\\w*" +
            "|\\bmat batana\\b"
    )

    private val EMERGENCY = Regex(
        "\\baccident\\b|\\badmitted\\b|\\barrested\\b" +
            "|\\bin (police )?custody\\b" +
            "|\\bpolice station\\b|\\bin (the )?hospital\\b" +
            "|\\bhospital (me|mein|mai)\\b|\\bicu\\b|\\bthaane (me|mein)\\b"
    )

    private val PROMISE = Regex(
        "\\b(i'?ll|i will|will)\\s+(return|repay|give (it |you )?back|pay (it |you )?back|explain|tell you)\\b" +
            "|\\breturn (it |the money )?(tomorrow|tonight|soon|by)\\b|\\bexplain later\\b" +
            "|\\b(kal|baad me|baad mein)\\b.{0,20}\\b(wapas|lauta\\w*|bata\\w*|samjha\\w*)\\b" +
            "|\\bwapas (kar|de) (dunga|dungi|doonga|doongi)\\b"
    )

    private val OTHER_ACCOUNT = Regex(
        "\\b(friend'?s|another|other|different|new|my cousin'?s|dost ke|dost ka|dusre|doosre|naye|naya)\\s+(upi|account|a/c|gpay|google pay|phonepe|paytm)\\b" +
            "|\\b(my|mera)\\s+(upi|account|gpay|phonepe|paytm)\\b.{0,25}\\b(not working|blocked|band|nahi chal\\w*|kaam nahi)\\b"
    )

    /**
     * Group 1 captures digits after a currency prefix and group 2 a bare comma-grouped or 3–6
     * digit number; in each match only one group is non-empty.
     */
    private val AMOUNT = Regex(
        "(?:rs\\.?|₹|inr)\\s?(\\d{1,3}(?:,\\d{2,3})+|\\d+)" +
            "|\\b(\\d{1,3}(?:,\\d{2,3})+|\\d{3,6})\\b"
    )

    /**
     * Takes group 1, else group 2, strips commas and keeps the maximum: for "rs 500 then 2,000" it
     * reads 500 and 2000 and returns 2000; values too large for Int fail toIntOrNull and are
     * dropped, and no match gives null.
     */
    private fun largestAmount(lower: String): Int? =
        AMOUNT.findAll(lower).mapNotNull { m ->
            (m.groupValues[1].ifEmpty { m.groupValues[2] }).replace(",", "").toIntOrNull()
        }.maxOrNull()

    fun sign(lower: String): String? {
        // Both gates must hit, so a message with a verb but no amount, money word or payment ID is
        // never flagged.
        if (!(VERB.containsMatchIn(lower) && MONEY.containsMatchIn(lower))) return null
        // The first hit wins, so a message with both secrecy and an emergency reports secrecy.
        return when {
            SECRECY.containsMatchIn(lower) -> "asks you to keep it secret"
            EMERGENCY.containsMatchIn(lower) -> "tells of an emergency"
            // A promise only counts when no amount is given or the largest one is at least 1000
            PROMISE.containsMatchIn(lower) &&
                (largestAmount(lower) ?: 1000) >= 1000 -> "promises to pay back or explain later"
            // Also reached when a promise was found but the largest amount is below 1000.
            OTHER_ACCOUNT.containsMatchIn(lower) -> "asks you to pay someone else's account"
            else -> null
        }
    }
}
