package com.cydato.app.ui

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import com.cydato.app.Prefs

/** Long-call alert — a switch stored in the prefs. */
@Composable
internal fun LongCallSwitchContent(prefs: Prefs, longCall: Boolean, onLongCall: (Boolean) -> Unit) {
        // This only stores the value in prefs. Unlike the details switch, no syncPact runs here.
        Switch(
            checked = longCall,
            onCheckedChange = { onLongCall(it); prefs.longCallAlert = it },
        )
}
