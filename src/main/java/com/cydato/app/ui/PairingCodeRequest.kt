package com.cydato.app.ui

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestPairingCode(
    app: Context,
    details: MutableState<Boolean>,
    code: MutableState<String?>,
    expiresAt: MutableLongState,
    phase: MutableState<ConnectPhase>,
) {
    // If creation throws, the exception propagates and none of the states below change.
    val pairing = withContext(Dispatchers.IO) { createPairingCode(app, details) }
    code.value = pairing.code
    expiresAt.longValue = pairing.expiresAt
    // Phase moves last, so the code view sees code and expiry already set.
    phase.value = ConnectPhase.CODE
}
