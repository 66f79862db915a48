package com.cydato.engine

enum class LinkSign {
    BRAND,
    BANK_IN_LOOKALIKE,      // bank words, but not that bank's home
    ADDRESS_TRICK,
    IP_ADDRESS,             // a raw number instead of a name
    APP_FILE,               // links straight to a download
    NOT_A_PAGE,             // data: / javascript: links
    SHORT_LINK,             // hidden destination
    FREE_SITE_WITH_LURE,    // free-site address carrying a lure
    RISKY_ENDING_WITH_LURE, // risky-ending address carrying a lure
    NON_ENGLISH_LETTERS,    // non-English lettering in the address
    OPENS_AN_APP,           // app link that says little about where it leads
    GOVERNMENT_WORD,        // government words in an address we don't recognise
    RISKY_MOMENT,
    KNOWN_DANGEROUS,
    TUNNEL,
    REPORTED_SCAM,
    NEW_SITE,
    SCAM_WORDS,             // phishing wording in the address
    RISKY_ENDING,
    MARKED_BY_YOU,          // your own block list
}
