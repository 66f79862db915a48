package com.cydato.app.ui

import android.content.Context

import com.cydato.app.helper.PactLink

/** Creates a fresh pairing code; called off the main thread. */
internal fun newPairingCode(app: Context): PactLink.Code = PactLink.newCode(app)
