@file:JvmName("ScamCardsKt")

package com.cydato.engine

/** Text in lang, else English, else the first available, else empty. */
fun inLang(texts: Map<String, String>, lang: String): String =
    texts[lang] ?: texts["en"] ?: texts.values.firstOrNull().orEmpty()
