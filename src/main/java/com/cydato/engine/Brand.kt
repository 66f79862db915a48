package com.cydato.engine

/** A brand word with its name and an optional card id. */
data class Brand(val word: String, val name: String, val cardId: String?)
