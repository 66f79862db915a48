package com.cydato.engine

/** A previously-started call has ended. */
data class CallEnded(val callId: String, override val timeMs: Long) : Event
