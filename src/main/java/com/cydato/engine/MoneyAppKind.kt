package com.cydato.engine

/** What kind of money-app moment. */
enum class MoneyAppKind { UPI, BANK, BROWSER }
