package com.cydato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cydato.app.Prefs

/** Switch for whether the user's answers are shared. */
internal class ShareAnswersSwitch(
    private val prefs: Prefs,
    private val shareAnswers: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(settingRow: RowScope) {
        val checked = shareAnswers.value
        // Remembered per prefs. The UI state changes first, then prefs is set to the same value so
        // both agree.
        val onCheckedChange = remember(prefs) {
            {
                it: Boolean ->
                shareAnswers.value = it
                prefs.shareAnswersOn = it
            }
        }
        androidx.compose.material3.Switch(checked, onCheckedChange)
    }
}
