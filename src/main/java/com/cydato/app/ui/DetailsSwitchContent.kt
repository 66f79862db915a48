package com.cydato.app.ui

import android.content.Context
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import com.cydato.app.Prefs

/** Switch that turns relaying alert details on or off and syncs the change. */
@Composable
internal fun DetailsSwitchContent(prefs: Prefs, app: Context, details: Boolean, onDetails: (Boolean) -> Unit) {
        // The new value goes into prefs before syncPact runs, because the sync is handed prefs and
        // reads it there.
        Switch(
            checked = details,
            onCheckedChange = { onDetails(it); prefs.pactDetails = it; syncPact(prefs, app) },
        )
}
