/*
 * Creates a pairing code off the main thread, then reports it to the callbacks.
 */
package com.cydato.app.ui

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestPairingCode(
    app: Context,
    details: Boolean,
    code: (String?) -> Unit,
    expiresAt: (Long) -> Unit,
    phase: (ConnectPhase) -> Unit,
) {
    val pairing = withContext(Dispatchers.IO) { createPairingCode(app, details) }
    code(pairing.code)
    expiresAt(pairing.expiresAt)
    // Phase moves to CODE only after code and expiry are set.
    phase(ConnectPhase.CODE)
}
