package com.cydato.engine

/**
 * The message brain: reads one message (its sender, text and links) and says whether it looks
 * like a scam, which card it matches, whether it is a bank text, and which gentler notes apply.
 * Pure: no Android, storage or network.
 *
 * @param isTrusted true for a sender the user said they trust; only an app file or a red link
 *   still flags such a sender's messages.
 * @param strict only direct, unambiguous actions make a dictionary phrase count.
 * @param confidentTiers a phrase pile-up counts on its own only at a strong score; a smaller one
 *   needs an action beside it.
 * @param answers the user's own scam / not-scam marks.
 */
class MessageChecker(
    private val isTrusted: (String) -> Boolean = { false },
    private val detection: DetectionData = DetectionData.EMPTY,
    private val strict: Boolean = false,
    private val confidentTiers: Boolean = true,
    private val answers: PersonalMarks = PersonalMarks.NONE,
) {
    private val links = LinkChecker.withFeed(detection)
    private val phrases = ScamPhrases.ALL + detection.phrases

    fun check(
        sender: String,
        text: String,
        timeMs: Long = System.currentTimeMillis(),
        kind: SenderKind? = null,
        isGroup: Boolean = false,
    ): MessageVerdict {
        if (text.isBlank()) return MessageVerdict.EMPTY
        val lower = text.lowercase()
        val registered = isRegisteredSender(sender)
        val bankType = bankSmsType(lower)
        val found = LinkReader.findAll(text)
        val judged = found.map { links.check(it) }
        val worst = judged.maxByOrNull { it.level }
        // A link counts as risky unless it leads to an official or well-known site.
        val riskyLinks = judged.any { it.level != LinkLevel.NONE || !(it.trustedSite || KnownSites.has(it.link?.host ?: it.site)) }
        val asks = ScamIntent.hasAsk(lower) || (found.isNotEmpty() && ScamIntent.linkAsk(lower))
        val action = if (strict || isGroup) ScamIntent.hasStrictAction(lower, found.isNotEmpty(), "")
        else ScamIntent.hasAction(lower, found.isNotEmpty(), "")
        val card = cardFor(lower, riskyLinks, found.isNotEmpty())
        val trusted = sender.isNotBlank() && isTrusted(sender)
        val official = SenderNames.officialWhatsApp(sender) != null
        val warning = ScamIntent.isScamWarning(lower)

        fun verdict(reason: RiskyReason, cardId: String?, why: String, weak: Boolean = false): MessageVerdict {
            // The user said this sender's message about this card was not a scam.
            if (cardId != null && sender.isNotBlank() && answers.notScam(sender, cardId)) return clean(registered, bankType)
            return MessageVerdict(bankType, registered, reason, cardId, listOf(why), weakLink = weak)
        }

        // An app file, sent as a link or as a document.
        if (judged.any { it.sign == LinkSign.APP_FILE } || (isDocument(text) && APK.containsMatchIn(lower)))
            return verdict(RiskyReason.APK, card ?: "fake-apk-invite", "Sends an app file to install")
        // A red link, or a site the user marked as a scam.
        answers.scamSiteCard.let { marked ->
            found.firstNotNullOfOrNull { marked(it.site.ifEmpty { it.host }) }
        }?.let { return verdict(RiskyReason.LINK, it, "A site you marked as a scam") }
        if (worst?.level == LinkLevel.RED && !warning)
            return verdict(RiskyReason.LINK, card ?: worst.cardId, "Link to a dangerous site")
        if (trusted) return clean(registered, bankType)
        if (sender.isNotBlank()) answers.scamSenderCard(sender)?.let {
            return verdict(RiskyReason.PHRASE, it, "A sender you marked as a scam")
        }
        if (warning) return clean(registered, bankType)

        // A bank's name on a sender that is not the bank's own.
        if (!official) {
            val org = SenderNames.fakeHeader(sender, lower, asks)?.let { it.name to it.card }
                ?: SenderNames.promotionalPosingAsOrg(sender, lower)?.let { it.name to it.card }
                ?: SenderNames.businessPosingAsOrg(sender, lower, asks)?.takeIf { kind == SenderKind.BUSINESS }
                    ?.let { it.name to it.card }
            if (org != null) return verdict(RiskyReason.FAKE_BANK_SENDER, card ?: org.second,
                "Claims to be ${org.first} from a sender that is not theirs")
        }

        // The scam's own words: a known shape, or a pile-up of dictionary phrases with an ask.
        val phrase = card ?: phraseCard(lower, action)
        if (phrase != null && !official) {
            val why = if (worst?.level == LinkLevel.AMBER) "Scam words with a doubtful link" else "Reads like a known scam"
            return verdict(if (worst?.level == LinkLevel.AMBER) RiskyReason.LINK else RiskyReason.PHRASE,
                phrase, why, weak = worst?.level == LinkLevel.AMBER)
        }

        val claimed = SenderNames.claimedOrg(lower)
        return clean(registered, bankType).copy(
            strangerMoneyNote = kind == SenderKind.UNKNOWN && !isGroup && StrangerMoneyAsk.sign(lower) != null,
            gentleNote = claimed?.card == "kyc-update" && !registered && !official && kind != SenderKind.SAVED && bankType == null,
        )
    }

    /** A WhatsApp-style document line: the document mark or a file name. */
    fun isDocument(text: String): Boolean = DOCUMENT.containsMatchIn(text.trim())

    /** A sender whose name a messaging app let them choose themselves (marked with "~"). */
    fun isSelfChosenName(s: String): Boolean = s.trim().startsWith("~")

    /** What the risk engine hears of this message, or null when there is nothing to hear. */
    fun toEvent(v: MessageVerdict, timeMs: Long, text: String, sender: String): Event? {
        val lower = text.lowercase()
        return when {
            v.risky != null -> RiskyMessage(v.risky, v.cardId, timeMs,
                payingNow = ScamPatterns.PAYING_NOW.any { it.first.containsWithin(lower) }, weakLink = v.weakLink)
            v.bankSmsType != null -> BankSmsArrived(v.bankSmsType, v.senderRegistered, timeMs,
                delivery = if (v.bankSmsType == BankSmsType.OTP && DELIVERY.containsMatchIn(lower))
                    DELIVERY_BRANDS.firstOrNull { Regex("\\b$it\\b").containsMatchIn(lower) }?.replaceFirstChar { it.uppercase() } ?: ""
                else null)
            else -> null
        }
    }

    private fun clean(registered: Boolean, bankType: BankSmsType?) =
        MessageVerdict(bankType, registered, null, null, emptyList())

    /** The card of a known scam shape in the text, or null. */
    private fun cardFor(lower: String, riskyLinks: Boolean, hasLinks: Boolean): String? {
        ScamPatterns.SPECIFIC.firstOrNull { it.first.containsWithin(lower) }?.let { return it.second }
        ScamPatterns.ALL.firstOrNull { (rx, c) ->
            rx.containsWithin(lower) && (rx.pattern !in ScamPatterns.TOPIC || ScamIntent.hasAction(lower, hasLinks, c))
        }?.let { return it.second }
        detection.patterns.firstOrNull { it.first.containsWithin(lower) }?.let { return it.second }
        ScamIntent.match(lower, riskyLinks)?.let { return it }
        return if (ScamIntent.threatWithAsk(lower) || (ScamIntent.namedTrick(lower) && ScamIntent.moneyOrCodeAsk(lower)))
            SenderNames.claimedOrg(lower)?.card ?: "digital-arrest" else null
    }

    /** The card the dictionary phrases pile up on, when their weight is enough. */
    private fun phraseCard(lower: String, action: Boolean): String? {
        val best = phrases.filter { lower.contains(it.text) }.distinctBy { it.text to it.cardId }
            .groupBy { it.cardId }.mapValues { (_, p) -> p.sumOf { it.weight } }
            .maxByOrNull { it.value } ?: return null
        val enough = if (confidentTiers) best.value >= 4 || (best.value >= 2 && action) else best.value >= 2 && action
        return best.key.takeIf { enough }
    }

    private fun bankSmsType(lower: String): BankSmsType? = when {
        OTP.containsMatchIn(lower) -> BankSmsType.OTP
        NEW_PAYEE.containsMatchIn(lower) -> BankSmsType.NEW_PAYEE
        FD_CLOSED.containsMatchIn(lower) -> BankSmsType.FD_CLOSED
        DEBIT.containsMatchIn(lower) -> BankSmsType.DEBIT
        else -> null
    }

    companion object {
        /** An SMS header such as "VM-HDFCBK" or "AX-SBIINB-S", which only registered senders get. */
        private val REGISTERED = Regex("""^[a-z]{2}-[a-z0-9]{3,9}(-[pstg])?$""")

        fun isRegisteredSender(s: String): Boolean = REGISTERED.matches(s.trim().lowercase())

        private val DOCUMENT = Regex("""\uD83D\uDCC4|^\S.{0,80}\.(pdf|apk|xapk|docx?|xlsx?|zip|rar)(\s|$)""", RegexOption.IGNORE_CASE)
        private val APK = Regex("""\.(apk|xapk)\b""")
        private val OTP = Regex("""\b(otp|one[- ]time password|verification code|security code)\b.{0,60}\b\d{4,8}\b|\b\d{4,8}\b.{0,60}\b(otp|one[- ]time password|verification code)\b""")
        private val DEBIT = Regex("""\b(debited|withdrawn|spent|deducted)\b.{0,80}(rs\.?|inr|₹)\s?\d|(rs\.?|inr|₹)\s?[\d,.]+\s.{0,40}\b(debited|withdrawn|spent|deducted)\b""")
        private val NEW_PAYEE = Regex("""\b(beneficiary|payee)\b.{0,60}\b(added|registered|activated)\b""")
        private val FD_CLOSED = Regex("""\b(fd|fixed deposit)\b.{0,60}\b(closed|prematurely|liquidated|broken)\b""")
        private val DELIVERY = Regex("""\b(deliver\w*|order|parcel|package|shipment|courier)\b""")
        private val DELIVERY_BRANDS = listOf(
            "amazon", "flipkart", "myntra", "meesho", "swiggy", "zomato", "blinkit", "zepto", "bigbasket",
            "delhivery", "ekart", "bluedart", "dtdc", "xpressbees",
        )
    }
}
