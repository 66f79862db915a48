package com.cydato.engine

/** Risk engine parameters. */
data class RiskConfig(
    val warnAtScore: Int = 5,
    val minUnknownCallSec: Long = 120,
    val postCallWindowMin: Long = 10,
    val longCallMin: Long = 45,
    val longVideoCallMin: Long = 30,
    val repeatLongCallMin: Long = 10,
    val repeatCount: Int = 3,
    val repeatWindowHours: Long = 48,
    val installWatchMin: Long = 30,
    val redLinkQuietMin: Long = 30,
    val points: Points = Points()
)
