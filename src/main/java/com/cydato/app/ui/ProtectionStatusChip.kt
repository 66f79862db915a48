package com.cydato.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cydato.app.R

/**
 * The protection status chip for `SettingRow`: on or off.
 */
@Composable
internal fun ProtectionStatusChip(protectionOn: Boolean) {
    if (protectionOn) {
        StatusChip(stringResource(R.string.status_on), ChipTone.GOOD)
    } else {
        StatusChip(stringResource(R.string.status_off), ChipTone.ATTENTION)
    }
}
