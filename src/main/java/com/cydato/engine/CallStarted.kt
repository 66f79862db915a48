package com.cydato.engine

/** A call began. */
data class CallStarted(val callId: String, val kind: CallKind, val isVideo: Boolean, val isUnknown: Boolean, val isInternational: Boolean, val numberHash: String, override val timeMs: Long, val identityHidden: Boolean = false, val outgoing: Boolean = false, val bankSeries: Boolean = false) : Event
