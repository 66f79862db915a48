package com.cydato.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cydato.app.Perm
import com.cydato.app.R

/**
 * Rows for the permissions that are still missing; with none missing, only the protection-off note is shown.
 */
@Composable
internal fun ColumnScope.HomeOffList(missing: List<Perm>) {
  // The protection-off note appears only when nothing is missing; any missing permission
  // replaces it.
  if (missing.isEmpty()) {
    SettingRow(stringResource(R.string.home_protection_off_body))
  }
  // Dividers go only between rows, e.g. three missing permissions give two dividers.
  missing.forEachIndexed { idx, perm ->
    if (idx > 0) RowDivider()
    SettingRow(stringResource(perm.title), trailing = { Icon(Icons.Outlined.Warning, contentDescription = null) })
  }
}
