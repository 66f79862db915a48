/*
 * Shows the update-ready row, with the download button in its trailing slot.
 */
package com.cydato.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cydato.app.R

@Composable
internal fun ColumnScope.HomeNewerVersion(context: Context) {
  // A new action object is built on each composition and called with the row's scope.
  SettingRow(stringResource(R.string.update_ready_title), stringResource(R.string.update_ready_body), trailing = {
    HomeScreenUpdateReadyAction(context)(this)
  })
}
