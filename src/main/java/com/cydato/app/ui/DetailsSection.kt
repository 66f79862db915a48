/*
 * Renders one settings row for the details choice, its trailing switch bound to caller state.
 */
package com.cydato.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cydato.app.R

@Composable
internal fun ColumnScope.DetailsSection(name: String, details: Boolean, onDetails: (Boolean) -> Unit) {
    // The body string gets name as its format argument.
    SettingRow(
        title = stringResource(R.string.connect_details_title),
        supporting = stringResource(R.string.connect_details_body, name),
        trailing = { DetailsSwitch(details, onDetails) },
    )
}
