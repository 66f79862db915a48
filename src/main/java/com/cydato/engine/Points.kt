package com.cydato.engine

/**
 * Points awarded per signal type.
 */
data class Points(
    val unknownCaller: Int  = 2,
    val international: Int  = 2,
    val video: Int          = 2,
    val longCall: Int       = 3,
    val moneyApp: Int       = 3,
    val browser: Int        = 1,
    val bankText: Int       = 3,
    val remoteAccess: Int   = 4,
    val riskyMessage: Int   = 5,
    val wentAhead: Int      = 6,
)
