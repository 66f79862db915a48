package com.cydato.engine

/**
 * MONEY_APP_OPENED — a money app came to foreground.
 */
data class MoneyAppOpened(val packageName: String, val kind: MoneyAppKind, override val timeMs: Long) : Event
