/*
 * Holds one process-wide flag; @Volatile makes a write on one thread visible to risky() on others.
 */
package com.cydato.app

/**
 * Whether the call in progress is from a number the user has no saved relationship with.
 * Process-local and volatile.
 */
object CallMoment {
    @Volatile
    var strangerOnCall: Boolean = false

    /** True while a stranger is on the call. */
    fun risky(): Boolean = strangerOnCall
}
