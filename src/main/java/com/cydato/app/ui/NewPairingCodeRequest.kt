package com.cydato.app.ui

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Leaves phase as is and skips the details choice; a throw changes neither value.
 */
internal suspend fun requestNewPairingCode(
    app: Context,
    code: MutableState<String?>,
    expiresAt: MutableLongState,
) {
    val pairing = withContext(Dispatchers.IO) { newPairingCode(app) }
    code.value = pairing.code
    expiresAt.longValue = pairing.expiresAt
}
