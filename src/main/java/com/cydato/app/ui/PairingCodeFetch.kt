package com.cydato.app.ui

import android.content.Context

import com.cydato.app.helper.PactLink

/** Creates a pairing code for the current detail choice; called off the main thread. */
internal fun createPairingCode(app: Context, details: Boolean): PactLink.Code =
    PactLink.create(app, details)
