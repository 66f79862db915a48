/*
 * Parses the bundled scam-cards asset once per process and caches it in file. Every visible call
 * merges those cards with FeedRepo's cards and sorts the result, so each byId lookup costs a full
 * merge and sort.
 */
package com.cydato.app

import android.content.Context
import com.cydato.engine.ScamCard
import com.cydato.engine.ScamCards
import com.cydato.engine.ScamCardsFile

/**
 * Scam cards: the bundled file plus the cards from the feed.
 */
object CardsRepo {

    @Volatile
    private var file: ScamCardsFile? = null

    private fun load(context: Context): ScamCardsFile =
        file ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both saw null from
            // parsing twice. An exception from open or parse propagates and leaves file null, so
            // the next call retries.
            file ?: context.assets.open("scam-cards.json")
                .bufferedReader().use { ScamCards.parse(it.readText()) }
                .also { file = it }
        }

    /** Bundled cards (debug-gated) + feed cards, newest first. */
    fun visible(context: Context): List<ScamCard> {
        // id-keyed and last-wins: a feed card that shares an id with a bundled one replaces it.
        val merged = linkedMapOf<String, ScamCard>()
        // Bundled cards here are filtered by BuildConfig.DEBUG, whereas bundledIds lists every
        // bundled id.
        for (c in ScamCards.visible(load(context), BuildConfig.DEBUG)) merged[c.id] = c
        for (c in FeedRepo.cards(context)) merged[c.id] = c
        return ScamCards.newestFirst(merged.values.toList())
    }

    /** The bundled card ids. */
    fun bundledIds(context: Context): Set<String> =
        load(context).cards.map { it.id }.toSet()

    /** id lookup across bundled and feed cards. */
    fun byId(context: Context, id: String?): ScamCard? =
        id?.let { wanted -> visible(context).firstOrNull { it.id == wanted } }

    /** App language, "en" by default. */
    fun lang(context: Context): String =
        context.resources.configuration.locales[0]?.language ?: "en"
}
