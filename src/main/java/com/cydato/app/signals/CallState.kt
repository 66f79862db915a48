package com.cydato.app.signals

/**
 * A tiny in-memory holder that remembers the most recent incoming call.
 */
object CallState {
    /**
     * Volatile so other threads see the latest write; null until first set.
     */
    @Volatile var lastIncoming: IncomingInfo? = null
}
