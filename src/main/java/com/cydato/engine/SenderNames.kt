package com.cydato.engine

/**
 * Offline view of who a message claims to be from.
 *
 *   - [ORGS] are the organisations recognised from a claim in the message text.
 *   - [OFFICIAL] holds the published SMS Sender IDs and WhatsApp numbers of specific organisations.
 *
 * Matching is done against the lower-cased message text and the raw sender.
 */
internal object SenderNames {

    /**
     * An organisation the message may claim to be from, and the card that organisation warrants.
     */
    class Org(val name: String, words: String, val card: String) {
        /**
         * Parenthesised so the alternatives in words stay one group when spliced into the larger
         * patterns; bare, "sbi|hdfc" would split the surrounding alternation. The words are used
         * as regex source, so they must be lower-case and escape their own dots.
         */
        private val w = "($words)"
        // A claim to be the organisation: a greeting to its customers, a branded header or
        // sign-off, or the sender saying they are from it.
        val selfClaim = Regex(
            "^\\W*dear (valued )?$w (customer|user|member|consumer|subscriber|" +
                "account ?holder|card ?holder|policy ?holder|taxpayer|pensioner)s?\\b|" +
                // A branded header line: "Axis Bank Alert: ...", "ICICI Bank: ...".
                "^\\W*\\[?$w( \\d{4})?\\]?\\s*(alert|notice|update|information|info)?\\s*[:\\-|]|" +
                // A branded sign-off: "- Axis Bank", "Regards, HDFC Bank".
                "[-\u2013\u2014]\\s*(team )?$w\\W*$|\\b(regards|thanks|thank you|sincerely),?\\s*(team )?$w\\b|" +
                // "This is ... from", "calling from", "on behalf of" the organisation.
                "\\b((this is|we are|i am|i'm)( from)?|(calling|speaking|writing|message) from|on behalf of)\\s+(the )?$w\\b|" +
                // A caller's own say-so: "I am Rajesh from the SBI".
                "\\b(this is|i am|i'm|main|mai|mein)\\s+[a-z]+\\s+(from|frm)\\s+(the )?$w\\b|" +
                // Hinglish caller say-so: "main HDFC bank se bol raha hoon".
                "\\b(main|mai|mein|hum|ham)\\s+([a-z]+\\s+)?$w\\s+(se|office se|department se|ki taraf se)\\s+(bol|baat kar)\\s*(raha|rahi|rhe|rha|rhi|rahe)\\b|" +
                // A branded desk: "SBI recovery desk here".
                "\\b$w\\s+(legal|claims?|rewards?|kyc|verification|recovery|billing|security|customer care|" +
                "support|help ?desk)\\s+(desk|team|officer|executive|department|dept|cell|division)\\s+(here|speaking)\\b"
        )

        // A bare mention, for business names.
        val inName = Regex("\\b$w\\b")
    }

    /**
     * Order matters: claimedOrg and businessNamedAsOrg take the first entry that matches, so a
     * text matching several entries gets the earlier entry's card. The card strings also act as
     * keys, since businessNamedAsOrg excludes entries by "customer-care" and "courier-parcel".
     */
    val ORGS = listOf(
        // Banks
        Org("your bank", "sbi|state bank( of india)?|hdfc( bank)?|icici( bank)?|axis bank|" +
                "kotak( mahindra)?( bank)?|pnb|punjab national bank|canara bank|bank of baroda|bob|" +
                "union bank( of india)?|indusind( bank)?|idfc( first)?( bank)?|yes bank|federal bank|" +
                "bank of india|indian bank|central bank of india|uco bank|sbi card|yono", "kyc-update"),
        Org("the RBI", "rbi|reserve bank( of india)?", "kyc-update"),
        Org("the police or CBI", "((?!traffic )[a-z]+ )?police|cbi|cyber ?cell|cyber ?crime( cell| branch)?|" +
                "crime branch|narcotics control bureau|narcotics( department| cell)?|ncb|" +
                "enforcement directorate|customs department", "digital-arrest"),
        Org("the Income Tax Department", "income ?tax( department| dept)?", "tax-refund"),
        Org("EPFO", "epfo|provident fund", "epfo-pf"),
        Org("UIDAI (Aadhaar)", "uidai|aadhaa?r", "govt-scheme"),
        Org("India Post", "india ?post|speed ?post|postal (dept|department)|dak vibhag", "india-post-delivery"),
        Org("the transport department", "rto|parivahan|e-?challan|traffic police", "e-challan"),
        // Gas companies and city gas distributors.
        Org("your gas company", "indane|bharat ?gas|hp ?gas|lpg|mngl|maharashtra natural gas|" +
                "igl|indraprastha gas|mgl|mahanagar gas|gujarat gas|adani (total )?gas|atgl|" +
                "indian ?oil[- ]adani gas|ioagpl|gail gas|torrent gas|think gas|" +
                "megha (city )?gas|agp (city )?gas|agp cgd|bhagyanagar gas|bengal gas|a+vant?hika gas|" +
                "rajasthan state gas|rsgl|assam gas|tripura natural gas|tngcl|goa natural gas|" +
                "haridwar natural gas|irm energy|eastern energy|hp oil gas|hpoil|unison enviro|" +
                "haryana city gas|hcg|east coast natural gas|jay madhok|dholpur cgd|gasonet|" +
                "central u\\.?p\\.? gas|cugl|bagpat green energy|green gas|purba bharati gas|" +
                "apgdc|andhra pradesh gas|sabarmati gas|vadodara gas|charotar gas|" +
                "natural gas|pipe ?line gas|piped gas|png", "gas-disconnection"),
        Org("the electricity board", "electricity (board|department|office)|" +
                "bijli (vibhag|office|department)|power (dept|department)|discom|msedcl|mseb|" +
                "bescom|tneb|uppcl|power corporation", "electricity-bill"),
        Org("your phone company", "trai|department of telecom(munications)?|jio|airtel|" +
                "vodafone( idea)?|bsnl", "trai-sim-block"),
        Org("a courier company", "fedex|dhl|blue ?dart|delhivery|dtdc|ekart|xpressbees|ecom express|" +
                "shadowfax", "courier-parcel"),
        Org("a shopping site", "amazon|flipkart|myntra|meesho", "customer-care")
    )

    /** A promotional SMS Sender ID: two-letter prefix, header, "-P" suffix. */
    private val PROMOTIONAL = Regex("""^[a-z]{2}-[a-z0-9]{2,9}-p$""")

    // Words of a security or account threat.
    private val SECURITY = Regex(
        "\\b(kyc|re-?kyc|otp|block\\w*|suspend\\w*|deactivat\\w*|frozen|freez\\w*|" +
            "verify|verification|penalt\\w*|disconnect\\w*|challan|arrest\\w*|warrant|account (will|has been|is))\\b"
    )

    /**
     * An organisation with its published SMS Sender IDs and WhatsApp numbers, and where they
     * were published ([source]).
     */
    class Official(
        val name: String,
        words: String,
        val smsCodes: Set<String>,
        /** Only the listed [smsCodes] are genuine; a code merely containing [stem] does not pass. */
        val onlyThese: Boolean,
        /** The Sender-ID stem the organisation's codes contain. */
        val stem: String,
        val whatsApp: Set<String>,
        val source: String,
        val card: String = "kyc-update"
    ) {
        // The same claim patterns as an [Org] with these words.
        val claim = Org(name, words, card).selfClaim
    }

    /**
     * Codes are upper-case because fakeHeader upper-cases the sender before comparing. fakeHeader
     * skips entries with no SMS codes, so those serve only officialWhatsApp. With onlyThese false,
     * any header containing the stem passes, as "SBIXYZ" holds "SB".
     */
    val OFFICIAL = listOf(
        Official("SBI", "sbi|state bank( of india)?|yono", setOf("SBIINB", "SBIPSG", "SBICRD", "CBSSBI", "SBIBNK", "SBGMBS", "SBYONO", "ATMSBI", "SBIUPI"), false, "SB", setOf("9022690226"), "sbi.bank.in phishing guide and WhatsApp Banking page; SBI's official X account"),
        Official("HDFC Bank", "hdfc( bank)?", setOf("HDFCBK", "HDFCBN"), true, "HDFC", setOf("7070022222"), "hdfc.bank.in/h-security, /digital-arrest and ChatBanking pages"),
        Official("Axis Bank", "axis( bank)?", setOf("AXISBK", "AXISMR", "AXSBKS", "AXSBKT"), true, "AX", setOf("7036165000"), "axis.bank.in 'identify genuine communication' and WhatsApp Banking pages"),
        Official("Bank of Baroda", "bank of baroda|bob", setOf("BOBTXN", "BOBSMS", "BOBOTP"), false, "BOB", setOf("8433888777"), "bobworld.bankofbaroda.bank.in FAQ and WhatsApp Banking page"),
        Official("ICICI Bank", "icici( bank)?", emptySet(), false, "ICICI", setOf("8640086400", "9324953010", "9542000030"), "icici.bank.in WhatsApp Banking page"),
        Official("PNB", "pnb|punjab national bank", emptySet(), false, "PNB", setOf("9264092640", "7289865151"), "pnb.bank.in WhatsApp Banking page"),
        Official("the RBI", "rbi|reserve bank( of india)?", setOf("RBISAY"), false, "RBI", emptySet(), "rbi.org.in Financial Awareness Messages (FAME) and 2017 'RBI Kehta Hai' press release"),
        Official("the Census office", "census|registrar general", setOf("RGICEN"), true, "RGI", emptySet(), "PIB 2257024", "census-officer"),
        Official("MyGov", "mygov|digilocker", emptySet(), false, "MYGOV", setOf("9013151515"), "PIB 1827554", card = "govt-scheme")
    )

    /** The organisation the message claims to be from, if any. */
    fun claimedOrg(lower: String): Org? = ORGS.firstOrNull { it.selfClaim.containsMatchIn(lower) }

    /**
     * The official entry whose published WhatsApp number matches the last ten digits of [sender].
     */
    fun officialWhatsApp(sender: String): Official? {
        // Keeping the last ten digits drops a country code: "+91 90226 90226" gives
        // "919022690226", then "9022690226".
        val digits = sender.filter { it.isDigit() }.takeLast(10)
        // Fewer than ten digits cannot equal a published number, so no lookup is made.
        if (digits.length != 10) return null
        return OFFICIAL.firstOrNull { digits in it.whatsApp }
    }

    /**
     * The official organisation a message claims to be from when its SMS Sender ID is not one
     * of that organisation's, provided the message asks for something or carries a security threat.
     */
    fun fakeHeader(sender: String, lower: String, asks: Boolean): Official? {
        // Upper-cased to compare with the upper-case smsCodes, so "vm-hdfcbk" becomes "VM-HDFCBK".
        val s = sender.trim().uppercase()
        val parts = s.split('-')
        // Only "XX-HEADER" senders are judged, so a phone number or a header without a two-letter
        // prefix gives null. A "-P" suffix makes a third part and is ignored.
        if (parts.size < 2 || parts[0].length != 2) return null
        val code = parts[1]  // The header after the two-letter prefix.
        // Only entries with SMS codes can judge a header. The first entry whose claim matches is
        // used, even if a later one would match too.
        val org = OFFICIAL.firstOrNull { it.smsCodes.isNotEmpty() && it.claim.containsMatchIn(lower) }
            ?: return null
        // With HDFC claimed, "VM-HDFCBX" is not listed and HDFC is onlyThese, so it counts as
        // fake. With SBI claimed, "VM-SBIXYZ" contains the stem "SB" and passes, while "VM-ABCDEF"
        // does not.
        return if (code !in org.smsCodes && (org.onlyThese || org.stem !in code)) {
            // A wrong header alone is not enough; the message must also ask for something or carry
            // a threat word.
            if (asks || SECURITY.containsMatchIn(lower)) org else null
        } else {
            null
        }
    }

    /**
     * The organisation a business's name mentions, if any; shopping sites and couriers excluded.
     */
    fun businessNamedAsOrg(name: String): Org? {
        // Lower-cased because the patterns are written in lower case. A bare mention anywhere in
        // the name counts.
        val lower = name.trim().lowercase()
        return ORGS.firstOrNull {
            it.card != "customer-care" && it.card != "courier-parcel" && it.inName.containsMatchIn(lower)
        }
    }

    /** A business named as an organisation that asks for something with a security threat. */
    fun businessPosingAsOrg(name: String, lower: String, asks: Boolean): Org? =
        if (asks && SECURITY.containsMatchIn(lower)) businessNamedAsOrg(name) else null

    /** A "-P" sender ID: promotional. */
    fun isPromotional(sender: String): Boolean = PROMOTIONAL.matches(sender.trim().lowercase())

    /**
     * The organisation a promotional sender claims to be, when the message carries a security threat.
     */
    fun promotionalPosingAsOrg(sender: String, lower: String): Org? =
        claimedOrg(lower).takeIf { isPromotional(sender) && SECURITY.containsMatchIn(lower) }
}
