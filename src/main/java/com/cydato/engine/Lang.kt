package com.cydato.engine

/** Supported languages with their code, English name and native name. */
enum class Lang(val code: String, val englishName: String, val nativeName: String) {
    /**
     * The code is the two-letter ISO 639-1 code. The native name is written in its own script.
     */
    EN("en", "English", "English"),
    HI("hi", "Hindi", "हिन्दी"),
    TA("ta", "Tamil", "தமிழ்"),
    TE("te", "Telugu", "తెలుగు"),
    ML("ml", "Malayalam", "മലയാളം"),
    KN("kn", "Kannada", "ಕನ್ನಡ"),
    BN("bn", "Bengali", "বাংলা"),
    MR("mr", "Marathi", "मराठी"),
    GU("gu", "Gujarati", "ગુજરાતી"),
}
