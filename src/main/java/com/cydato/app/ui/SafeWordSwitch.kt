package com.cydato.app.ui

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import com.cydato.app.Prefs

/** Safe-word switch; a toggle updates the state and saves it to prefs. */
@Composable
internal fun SafeWordSwitchContent(prefs: Prefs, safeWord: Boolean, onSafeWordChange: (Boolean) -> Unit) {
    // Sets the state, then stores the same value in prefs, so both hold the toggled value.
    Switch(safeWord, { value -> onSafeWordChange(value); prefs.hasSafeWord = value })
}
