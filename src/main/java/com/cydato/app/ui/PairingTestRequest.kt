/*
 * Sends a pairing test on the IO dispatcher and then sets a confirmation note.
 */
package com.cydato.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.cydato.app.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestPairingTest(app: Context, note: MutableState<Int?>) {
    withContext(Dispatchers.IO) { sendPairingTest(app) }
    // Reached only if sending returned without throwing.
    note.value = R.string.connect_test_sent
}
