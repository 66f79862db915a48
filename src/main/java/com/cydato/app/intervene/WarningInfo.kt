package com.cydato.app.intervene

import com.cydato.app.signals.MessageOrigin
import com.cydato.engine.Decision

/**
 * What the full-screen warning shows, and the callbacks behind its actions.
 * Every action ends with the same [onClosed] callback.
 */
data class WarningInfo(
    val decision: Decision,
    val helperName: String? = null,
    val helperNumber: String? = null,
    // ── Known-caller probe ─────────────────────────────────────────────────
    val knownCallerHash: String? = null,
    val onKnownCaller: (callerHash: String) -> Unit = {},
    /** "That call was fine". */
    val onCallWasFine: () -> Unit = {},
    val onStranger: () -> Unit = {},
    // ── After-pickup probe ─────────────────────────────────────────────────
    val onAfterYes: () -> Unit = { },
    val onAfterNo: () -> Unit = { },
    // ── Verification-code probe ────────────────────────────────────────────
    val askAppName: String? = null,
    val askCodeFrom: String? = null,
    val askCodeHidden: Boolean = false,
    /** "That's me — trust them"; null when the option isn't offered. */
    val onTrustSender: (() -> Unit)? = null,
    // ── Inbound-message flow ───────────────────────────────────────────────
    /** The message being judged; null when the warning is not about a message. */
    val message: MessageOrigin? = null,
    /** Whether the message was captured while the device was locked. */
    val whileLocked: Boolean = false,
    /** Earlier messages from the same sender; empty by default. */
    val earlier: List<MessageOrigin> = emptyList(),
    /** Called when the warning is closed. */
    val onClosed: () -> Unit = {},
    /** The warning's tone; RED by default. */
    val tone: MessageTone = MessageTone.RED,
)
