package com.cydato.app.intervene

import android.content.Context
import com.cydato.app.R
import com.cydato.app.RukoLog
import com.cydato.app.notify

/** A delivery code came during or just after a call with a stranger: a quiet note, not a warning. */
object DeliveryNote {
    fun show(context: Context, brand: String?) {
        notify(
            context, 17, "delivery_note", R.string.delivery_note_channel,
            if (brand != null) context.getString(R.string.delivery_note_title_brand, brand)
            else context.getString(R.string.delivery_note_title),
            context.getString(R.string.delivery_note_body),
        )
        RukoLog.log("DELIVERY_NOTE brand=${brand != null}")
    }
}

/** A very long call with a stranger was shared with the helper: says so. */
object LongCallNote {
    fun show(context: Context, helperName: String) {
        notify(
            context, 18, "long_call", R.string.long_call_channel,
            context.getString(R.string.long_call_note_title, helperName),
            context.getString(R.string.reason_r4),
        )
    }
}

/** Notes about who is writing: a stranger asking for money, or a "bank" that is not one. */
object ContactCheck {
    fun showStranger(context: Context, sender: String) {
        notify(
            context, 19, "contact_check", R.string.contact_check_channel,
            context.getString(R.string.stranger_money_title),
            context.getString(R.string.stranger_money_body, sender),
        )
        RukoLog.log("STRANGER_MONEY_NOTE")
    }

    fun showGentle(context: Context, sender: String) {
        notify(
            context, 20, "contact_check", R.string.contact_check_channel,
            context.getString(R.string.gentle_note_title),
            context.getString(R.string.gentle_note_body, sender),
        )
        RukoLog.log("GENTLE_NOTE")
    }
}
