package com.cydato.app

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

/**
 * Weekly counters kept in shared preferences, reset lazily when the week
 * changes. Only the counts are stored.
 */
object WeekStats {

    enum class Kind(val key: String) {
        UNKNOWN_CALL("week_calls"),
        LINK("week_links"),
        WARNING("week_warnings"),
    }

    data class Counts(val unknownCalls: Int, val links: Int, val warnings: Int)

    private const val WEEK_KEY = "week_stats_week"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("ruko_week", Context.MODE_PRIVATE)

    /** Week-year and week number, so the turn of the year doesn't split a week. */
    private fun thisWeek(): String {
        val cal = Calendar.getInstance()
        // Both values follow the default locale's week rules, such as which day starts a week.
        return "${cal.weekYear}-${cal.get(Calendar.WEEK_OF_YEAR)}"
    }

    private fun rolled(context: Context): SharedPreferences {
        val sp = prefs(context)
        val week = thisWeek()
        if (sp.getString(WEEK_KEY, null) != week) {
            // clear() runs before the put in the same edit, so every counter drops to zero and
            // only the new week key remains.
            sp.edit().clear().putString(WEEK_KEY, week).apply()
        }
        return sp
    }

    fun add(context: Context, kind: Kind) {
        val sp = rolled(context)
        sp.edit().putInt(kind.key, sp.getInt(kind.key, 0) + 1).apply()
    }

    fun get(context: Context): Counts {
        // Rolling here too makes a new week read as zeros before anything is added.
        val sp = rolled(context)
        return Counts(
            unknownCalls = sp.getInt(Kind.UNKNOWN_CALL.key, 0),
            links = sp.getInt(Kind.LINK.key, 0),
            warnings = sp.getInt(Kind.WARNING.key, 0),
        )
    }
}
