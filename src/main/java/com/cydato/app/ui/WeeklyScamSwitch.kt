package com.cydato.app.ui

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import com.cydato.app.Prefs

/** Weekly scam switch; a toggle updates the state and saves it to prefs. */
@Composable
internal fun WeeklySwitchContent(prefs: Prefs, weekly: Boolean, onWeeklyChange: (Boolean) -> Unit) {
    // Sets the state, then stores the same value in prefs, so both hold the toggled value.
    Switch(weekly, { value -> onWeeklyChange(value); prefs.weeklyScamOn = value })
}
