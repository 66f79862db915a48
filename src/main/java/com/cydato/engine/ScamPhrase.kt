/*
 * Pairs a phrase's text with a card id, a weight and a language.
 */
package com.cydato.engine

data class ScamPhrase(val text: String, val cardId: String, val weight: Int, val lang: Lang)
