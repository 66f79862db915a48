package com.cydato.app

import android.os.Build
import androidx.annotation.StringRes

/** How much a permission matters: BASIC ones are needed for protection to count as on. */
enum class Level { BASIC, FULL }

/** A permission or special access Ruko asks for, with the words that explain it. */
enum class Perm(@StringRes val title: Int, @StringRes val explain: Int, val level: Level) {
    PHONE(R.string.perm_phone_title, R.string.perm_phone_body, Level.BASIC),
    CONTACTS(R.string.perm_contacts_title, R.string.perm_contacts_body, Level.BASIC),
    NOTIFICATIONS(R.string.perm_notifications_title, R.string.perm_notifications_body, Level.BASIC),
    CALL_SCREENING(R.string.perm_call_screening_title, R.string.perm_call_screening_body, Level.BASIC),
    USAGE(R.string.perm_usage_title, R.string.perm_usage_body, Level.BASIC),
    OVERLAY(R.string.perm_overlay_title, R.string.perm_overlay_body, Level.BASIC),
    NOTIFICATION_ACCESS(R.string.perm_notification_access_title, R.string.perm_notification_access_body, Level.FULL);

    companion object {
        /** The permissions this edition asks for, in the order the tour asks. */
        // Below API 29 there is no call screening role to ask for or hold.
        val shipped: List<Perm> = entries.filter { it != CALL_SCREENING || Build.VERSION.SDK_INT >= 29 }
    }
}
