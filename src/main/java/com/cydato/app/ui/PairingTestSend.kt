package com.cydato.app.ui

import android.content.Context

import com.cydato.app.helper.PactLink

/** Sends a pairing test; called off the main thread. */
internal fun sendPairingTest(app: Context) {
    // Unlike refreshPairedLink, failures here are not caught; they reach the caller.
    PactLink.test(app)
}
