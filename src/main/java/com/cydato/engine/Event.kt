package com.cydato.engine

/** An event with its time in milliseconds. */
interface Event {
    /**
     * Milliseconds; this interface fixes no epoch or clock.
     */
    val timeMs: Long
}
