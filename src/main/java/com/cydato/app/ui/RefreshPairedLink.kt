package com.cydato.app.ui

import android.content.Context

import com.cydato.app.helper.PactLink

/** Refreshes the pairing link; any failure counts as false. */
internal fun refreshPairedLink(app: Context): Boolean = runCatching { PactLink.refresh(app) }.getOrDefault(false)
