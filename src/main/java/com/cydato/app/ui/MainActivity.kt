package com.cydato.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cydato.app.AppLanguage
import com.cydato.app.Speaker

class MainActivity : ComponentActivity() {
    // Text shared to Ruko from another app, cleared once consumed.
    private var sharedText by mutableStateOf<String?>(null)
    // Asks the UI to open the scam library, cleared once consumed.
    private var openScams by mutableStateOf(false)
    // An image shared to Ruko from another app, cleared once consumed.
    private var sharedImage by mutableStateOf<Uri?>(null)

    companion object {
        // Intent extra that opens the scam library.
        const val EXTRA_OPEN_SCAMS = "open_scams"
    }

    // Applies the language the user chose.
    override fun attachBaseContext(base: Context) = super.attachBaseContext(AppLanguage.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any content is set, so it is ready before the first screen appears.
        Speaker.warmUp(this)
        sharedText = sharedTextFrom(intent)
        sharedImage = sharedImageFrom(intent)
        // The intent may be null here, so the comparison with true turns a missing intent into
        // false.
        openScams = intent?.getBooleanExtra(EXTRA_OPEN_SCAMS, false) == true
        // The state properties are read inside the composition, so later changes from onNewIntent
        // recompose with the new values.
        setContent { RukoTheme { RukoApp(
            sharedText, sharedImage, openScams,
            onConsumeShared = { sharedText = null; sharedImage = null },
            onConsumeOpenScams = { openScams = false },
        ) } }
    }

    // Runs if Ruko was already in memory when a new intent arrived.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        sharedText = sharedTextFrom(intent)
        sharedImage = sharedImageFrom(intent)
        // All three values are overwritten, so any earlier share the UI has not consumed yet is
        // dropped.
        openScams = intent.getBooleanExtra(EXTRA_OPEN_SCAMS, false)
    }

    private fun sharedTextFrom(intent: Intent?): String? =
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain")
            /**
             * Only ACTION_SEND with exactly text/plain counts, and a share without EXTRA_TEXT
             * still yields null.
             */
            intent.getStringExtra(Intent.EXTRA_TEXT) else null

    private fun sharedImageFrom(intent: Intent?): Uri? =
        if (intent?.action == Intent.ACTION_SEND && intent.type?.startsWith("image/") == true)
            @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM) else null
}
