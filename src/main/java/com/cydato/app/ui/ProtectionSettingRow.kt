package com.cydato.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cydato.app.R

/**
 * The protection `SettingRow`: a click runs the setup check when protection
 * is on and the fix when it's off; the trailing chip shows the state.
 */
@Composable
internal fun ColumnScope.ProtectionRows(
    protectionOn: Boolean,
    onSetupCheck: () -> Unit,
    onFix: () -> Unit,
) {
    // Title, body and click target all follow protectionOn: on runs the setup check, off
    // runs the fix.
    SettingRow(
        stringResource(if (protectionOn) R.string.home_protection_on else R.string.home_protection_off),
        stringResource(if (protectionOn) R.string.settings_protection_ok else R.string.settings_protection_off),
        onClick = if (protectionOn) onSetupCheck else onFix,
        trailing = { ProtectionStatusChip(protectionOn) },
    )
}
