/*
 * Builds the home screen's action rows in a fixed order: scams, message check, then up to two
 * conditional rows for finishing setup and connecting a helper, each preceded by a divider.
 */
package com.cydato.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.helper.Backend
import com.cydato.engine.HelperMode

@Composable
internal fun ColumnScope.HomeScamsSection(scamCount: Int, onScams: () -> Unit, onCheck: () -> Unit, prefs: Prefs, onFinishSetup: () -> Unit, onConnectHelper: () -> Unit) {
  // scamCount goes in twice: once to pick the plural form and once as the number shown in the
  // text.
  HomeOption(stringResource(R.string.home_scams_title), pluralStringResource(R.plurals.home_scams_body, scamCount, scamCount), Icons.Outlined.Info, onScams)
  RowDivider()
  HomeOption(stringResource(R.string.home_check_message), stringResource(R.string.home_check_body), Icons.Outlined.Search, onCheck)
  // && binds tighter than ||, so setup counts as done if finishSetupDone is set, or if a safe word
  // exists with at least one known hash; a safe word with no hashes still shows this row.
  if (!(prefs.finishSetupDone || prefs.hasSafeWord && prefs.knownHashes.isNotEmpty())) {
    RowDivider()
    HomeOption(stringResource(R.string.home_finish_title), stringResource(R.string.home_finish_body), Icons.Outlined.CheckCircle, onFinishSetup)
  }
  // All four must hold: AUTO mode, a helper set, no pact connected yet, and the backend
  // configured.
  if (prefs.mode == HelperMode.AUTO && prefs.hasHelper && !prefs.pactConnected && Backend.configured) {
    RowDivider()
    // A null helperName yields an empty name in the title.
    HomeOption(stringResource(R.string.home_connect_title, prefs.helperName ?: ""), stringResource(R.string.home_connect_body), Icons.Outlined.Person, onConnectHelper)
  }
}
