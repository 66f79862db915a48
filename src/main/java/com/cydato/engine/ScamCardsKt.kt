@file:JvmName("ScamCardsKt")

package com.cydato.engine

/** Text in lang, else English, else the first available, else empty. */
fun Map<String, String>.inLang(lang: String): String =
    this[lang] ?: this["en"] ?: values.firstOrNull().orEmpty()
