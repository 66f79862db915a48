/*
 * Stateless details switch.
 */
package com.cydato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DetailsSwitch(details: Boolean, onDetails: (Boolean) -> Unit) {
    // Holds no state; the caller must update details for the switch to move.
    Switch(checked = details, onCheckedChange = onDetails)
}
