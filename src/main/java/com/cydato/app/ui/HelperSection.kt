/*
 * Builds the helper row: the title is the helper's name or a no-helper text, and the summary is
 * one of three texts chosen from the name and the connection state.
 */
package com.cydato.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cydato.app.R
import com.cydato.app.helper.Backend

@Composable
internal fun ColumnScope.HelperRows(who: String?, connected: Boolean, pick: () -> Unit) {
        val title = who ?: stringResource(R.string.settings_no_helper_title)
        // For example, a name with connected false, or with Backend.configured false, falls
        // through to the helper-on text; only both being true gives the auto-connected text.
        val summary = when {
            who == null -> stringResource(R.string.settings_helper_off)
            Backend.configured && connected ->
                stringResource(R.string.settings_auto_connected, who)
            else -> stringResource(R.string.settings_helper_on)
        }
        SettingRow(
            title,
            summary,
            trailing = { PickButtonRow(who, pick)(this) },
        )
}
