/*
 * Fetches a fresh pairing code on the IO dispatcher, then hands code and expiry to the callbacks
 * on the caller's context.
 */
package com.cydato.app.ui

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestNewPairingCode(
    app: Context,
    code: (String?) -> Unit,
    expiresAt: (Long) -> Unit,
) {
    val pairing = withContext(Dispatchers.IO) { newPairingCode(app) }
    code(pairing.code)
    expiresAt(pairing.expiresAt)
}
