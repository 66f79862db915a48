package com.cydato.engine

/**
 * ScamPhrases.kt
 *
 * The multilingual phrase dictionary. Each entry maps one lowercase scam
 * phrase to a grooming-card id and a weight.
 *
 * Weights
 *   2 = strong: on its own, this phrase is grooming language (e.g. "digital
 *       arrest", "share screen").
 *   1 = weak: an innocuous word that only matters in a pile-up (e.g. "cbi",
 *       "trai", "task").
 *
 * Every entry is lowercased when the dictionary is built.
 */
object ScamPhrases {

    /**
     * Weight 2 entries. Kotlin's lowercase() ignores the device locale, so "KYC" always becomes
     * "kyc". Devanagari and other scripts without case pass through unchanged.
     */
    private fun strong(lang: Lang, cardId: String, vararg texts: String): List<ScamPhrase> =
        texts.map { ScamPhrase(it.lowercase(), cardId, 2, lang) }

    /**
     * Same as strong but with weight 1. One card id can hold entries of both weights.
     */
    private fun weak(lang: Lang, cardId: String, vararg texts: String): List<ScamPhrase> =
        texts.map { ScamPhrase(it.lowercase(), cardId, 1, lang) }

    // English / Hinglish ---------------------------------------------------

    private val ENGLISH = buildList {
        // digital arrest impersonation
        addAll(strong(Lang.EN, "digital-arrest", "digital arrest", "arrest warrant"))
        addAll(weak(Lang.EN, "digital-arrest", "cbi", "narcotics", "supreme court", "money laundering"))

        // SIM / number blocking
        addAll(strong(Lang.EN, "trai-sim-block", "sim will be blocked", "number will be blocked", "sim band ho"))
        addAll(weak(Lang.EN, "trai-sim-block", "trai", "aadhaar"))

        // courier / customs seizure
        addAll(strong(Lang.EN, "courier-parcel", "parcel seized", "drugs found in your parcel"))
        addAll(weak(Lang.EN, "courier-parcel", "fedex", "dhl", "customs", "parcel"))

        // KYC / account blocking
        addAll(strong(Lang.EN,
                "kyc-update", "kyc expired", "kyc update", "update your kyc", "account will be blocked",
                "rekyc", "re-kyc", "kyc pending", "a/c blocking", "account blocking",
                "aadhar no. is not updated", "aadhaar is not updated"))
        // Both spellings "aadhar" and "aadhaar" are listed because only case is folded here; no
        // other normalisation is applied.
        addAll(weak(Lang.EN, "kyc-update", "kyc", "pan card", "blocked today", "blocked tonight",
                "open pdf file", "urgently required", "aadhar update", "aadhaar update"))

        // electricity / utility shutdown
        addAll(strong(Lang.EN, "electricity-bill", "electricity will be disconnected", "power will be disconnected"))
        // "9:30 pm" is stored verbatim, since lowercasing leaves digits, the colon and spaces as
        // they are.
        addAll(weak(Lang.EN, "electricity-bill", "electricity", "bijli", "tonight", "9:30 pm"))

        // reward points
        addAll(strong(Lang.EN, "reward-points", "redeem your reward points", "reward points expire"))
        addAll(weak(Lang.EN, "reward-points", "reward points", "points will expire"))

        // fake customer care / refund scam
        addAll(strong(Lang.EN, "customer-care", "share screen", "anydesk", "teamviewer", "quick support"))
        addAll(weak(Lang.EN, "customer-care", "customer care", "refund", "helpline"))

        // investment scam
        addAll(strong(Lang.EN, "stock-tips", "guaranteed returns", "100% profit", "ipo allotment guaranteed",
                "vip trading group"))
        addAll(weak(Lang.EN, "stock-tips", "stock tips", "sebi registered", "trading group"))

        // part-time task scam
        addAll(weak(Lang.EN, "task-job", "part time job"))
        // The task-job card is built from three calls. Each call's phrases stay together in call
        // order, so weak "part time job" comes before the strong ones.
        addAll(strong(Lang.EN, "task-job", "daily income", "earn from home", "like videos and earn",
                "rate products and earn"))
        addAll(weak(Lang.EN, "task-job", "work from home", "telegram", "task"))

        // fake APK invite / fake traffic-e-challan install
        addAll(strong(Lang.EN, "fake-apk-invite", "wedding invitation", "rto challan", "e-challan",
                "traffic challan", "mparivahan", "pm kisan", "install our official"))
        addAll(weak(Lang.EN, "fake-apk-invite", "invitation", "install", "challan"))

        // fake family voice / urgent transfer
        addAll(strong(Lang.EN, "fake-family-voice", "send money urgently", "jaldi paise bhejo"))
        addAll(weak(Lang.EN, "fake-family-voice", "accident"))
    }

    // हिन्दी ------------------------------------------------------------------

    private val HINDI = buildList {
        addAll(strong(Lang.HI, "digital-arrest", "डिजिटल अरेस्ट", "मनी लॉन्ड्रिंग"))
        addAll(weak(Lang.HI, "digital-arrest", "सीबीआई", "पुलिस"))

        addAll(strong(Lang.HI, "trai-sim-block", "सिम बंद", "नंबर बंद"))
        addAll(weak(Lang.HI, "trai-sim-block", "आधार"))

        addAll(strong(Lang.HI, "courier-parcel", "पार्सल जब्त"))
        addAll(weak(Lang.HI, "courier-parcel", "पार्सल"))

        // The Hindi kyc-update card has only a strong entry, so a lone "केवाईसी" carries weight 2.
        // Hindi stock-tips below has only a weak one.
        addAll(strong(Lang.HI, "kyc-update", "केवाईसी"))

        addAll(strong(Lang.HI, "electricity-bill", "बिजली कट", "बिजली काट"))
        addAll(weak(Lang.HI, "electricity-bill", "बिजली"))

        addAll(strong(Lang.HI, "reward-points", "रिवॉर्ड पॉइंट"))

        addAll(weak(Lang.HI, "stock-tips", "शेयर"))

        addAll(strong(Lang.HI, "fake-apk-invite", "शादी का कार्ड"))

        addAll(strong(Lang.HI, "fake-family-voice", "जल्दी पैसे भेजो"))
        addAll(weak(Lang.HI, "fake-family-voice", "हॉस्पिटल"))
    }

    // বাংলা ------------------------------------------------

    private val BENGALI: List<ScamPhrase> = emptyList()

    // मराठी ------------------------------------------------------------------

    private val MARATHI: List<ScamPhrase> = emptyList()

    // తెలుగు ---------------------------------------------------------------

    private val TELUGU: List<ScamPhrase> = emptyList()

    // தமிழ் ------------------------------------------------------------------

    private val TAMIL: List<ScamPhrase> = emptyList()

    // ગુજરાતી ---------------------------------------------------------------

    private val GUJARATI: List<ScamPhrase> = emptyList()

    // ಕನ್ನಡ ------------------------------------------------------------------

    private val KANNADA: List<ScamPhrase> = emptyList()

    /**
     * Every dictionary phrase, across all languages.
     */
    val ALL: List<ScamPhrase> = buildList {
        // Each language block is appended whole, so forLang returns one language's phrases in
        // their declared order. The empty lists add nothing, and forLang gives an empty list for
        // those languages.
        addAll(ENGLISH)
        addAll(HINDI)
        addAll(BENGALI)
        addAll(MARATHI)
        addAll(TELUGU)
        addAll(TAMIL)
        addAll(GUJARATI)
        addAll(KANNADA)
    }

    /** The phrases that apply to a single language. */
    fun forLang(lang: Lang): List<ScamPhrase> = ALL.filter { it.lang == lang }
}
