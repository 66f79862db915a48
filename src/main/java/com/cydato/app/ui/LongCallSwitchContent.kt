package com.cydato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cydato.app.Prefs

/** Long-call alert — a switch stored in the prefs. */
internal class LongCallSwitchContent(
    private val prefs: Prefs,
    private val longCall: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // This only stores the value in prefs. Unlike the details switch, no syncPact runs here.
        Switch(
            checked = longCall.value,
            onCheckedChange = { longCall.value = it; prefs.longCallAlert = it },
        )
    }
}
