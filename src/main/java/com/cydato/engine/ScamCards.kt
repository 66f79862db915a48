package com.cydato.engine

import kotlinx.serialization.json.Json

/**
 * Stateless helpers over a parsed card file; the filtering and sorting functions return new lists
 * and leave their inputs unchanged.
 */
object ScamCards {

    /** Allowed card tones. */
    val TONES = setOf("urgent", "calm")

    /** Channels a scam can reach someone by. */
    val CHANNELS = setOf("call", "video_call", "sms", "whatsapp", "telegram", "social_media", "website", "app_file")

    /**
     * One shared parser that skips unknown keys, so extra fields in a file load quietly, but a
     * missing required field such as cards still throws.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Urgent if the decision says so, or if the card's tone isn't calm
     *  (a missing card counts as urgent). */
    fun messageIsUrgent(decision: Decision, card: ScamCard?): Boolean =
        decision.urgent || card?.tone != "calm"

    /** Throws SerializationException on malformed JSON; unknown keys are ignored. */
    fun parse(text: String): ScamCardsFile = json.decodeFromString<ScamCardsFile>(text)

    /** Approved cards always; drafts only if the caller opts in. */
    fun visible(file: ScamCardsFile, includeDrafts: Boolean): List<ScamCard> =
        file.cards.filter { it.isApproved || (includeDrafts && it.status == "draft") }

    /** Sorted by added date, newest first. */
    fun newestFirst(cards: List<ScamCard>): List<ScamCard> = cards.sortedByDescending { it.added }

    /** Newest card marked for notification whose id isn't in alreadySent, or null. */
    fun nextToNotify(cards: List<ScamCard>, alreadySent: Set<String>): ScamCard? =
        newestFirst(cards).firstOrNull { it.notify && it.id !in alreadySent }
}

/** Text in lang, else English, else the first available, else empty. */
fun inLang(texts: Map<String, String>, lang: String): String =
    texts[lang] ?: texts["en"] ?: texts.values.firstOrNull().orEmpty()
