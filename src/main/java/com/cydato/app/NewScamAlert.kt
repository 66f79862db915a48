package com.cydato.app

import android.content.Context
import com.cydato.engine.ScamCard
import com.cydato.engine.inLang

/** Tells the person that a newly adopted feed brought scam cards, and opens the library on a tap. */
object NewScamAlert {
    private const val ID = 14

    fun show(context: Context, cards: List<ScamCard>) {
        if (cards.isEmpty()) return
        val lang = CardsRepo.lang(context)
        notify(
            context, ID, "new_scams", R.string.new_scams_channel,
            context.resources.getQuantityString(R.plurals.new_scams_title, cards.size, cards.size),
            cards.joinToString(", ") { inLang(it.name, lang) },
            openScams = true,
        )
        RukoLog.log("NEW_SCAMS_NOTIFIED cards=${cards.size}")
    }
}
