package com.cydato.app.signals

import com.cydato.engine.Event

/** Everything that was recognised and passed along. */
sealed interface Signal {

    /** An event from the engine. */
    data class EngineEvent(val event: Event) : Signal

    /** WhatsApp is showing an incoming-call screen. */
    data class WhatsAppCall(
        /** Matches the call to its ending. */
        val key: String,
        /** A hash of the number. */
        val numberHash: String,
        /** Did the screen actually show digits rather than a saved name? */
        val looksLikeNumber: Boolean,
        /** Was it a video call. */
        val isVideo: Boolean,
    ) : Signal

    /**
     * Ends a WhatsApp call. Its key is the same one the matching WhatsAppCall carried, which pairs
     * the two.
     */
    data class WhatsAppCallEnded(val key: String) : Signal

    /** An in-call screen was shown. */
    data class PhoneCallShown(val title: String, val timeMs: Long) : Signal
}
