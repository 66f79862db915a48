/*
 * Renders a Material 3 switch whose handler first notifies the caller, then stores the new value
 * in prefs.shareAnswersOn.
 */
package com.cydato.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cydato.app.Prefs

/** Switch for whether the user's answers are shared. */
@Composable
internal fun ShareAnswersSwitch(prefs: Prefs, checked: Boolean, onShareChange: (Boolean) -> Unit) {
        // The handler is remembered per prefs and onShareChange, so a new callback from the caller
        // replaces it.
        val onCheckedChange = remember(prefs, onShareChange) {
            {
                it: Boolean ->
                onShareChange(it)
                prefs.shareAnswersOn = it
            }
        }
        // The switch shows checked as passed in.
        androidx.compose.material3.Switch(checked, onCheckedChange)
}
