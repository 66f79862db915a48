package com.cydato.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.cydato.app.Prefs
import com.cydato.app.R

/**
 * Settings rows for the weekly switch, the safe-word switch and the NEVER page, split by dividers.
 */
@Composable
internal fun ColumnScope.WeeklyFamilyNeverRows(
    onPage: (SettingsPage) -> Unit,
    c: Context,
    prefs: Prefs,
    weeklyOn: Boolean,
    onWeeklyChange: (Boolean) -> Unit,
    safeWordSet: Boolean,
    onSafeWordChange: (Boolean) -> Unit,
    knownCount: Int,
    banksCount: Int,
) {
    SettingRow(
        stringResource(R.string.settings_weekly),
        stringResource(R.string.settings_weekly_short),
        trailing = { WeeklySwitchContent(prefs, weeklyOn, onWeeklyChange) },
    )
    RowDivider()
    SettingRow(
        stringResource(R.string.settings_family_title),
        stringResource(R.string.settings_family_short),
        trailing = { SafeWordSwitchContent(prefs, safeWordSet, onSafeWordChange) },
    )
    RowDivider()

    // The summary comes from the current known and banks counts, so it changes with them. The
    // click only switches page to NEVER and is remembered per page callback.
    SettingRow(
        stringResource(R.string.settings_section_never),
        neverSummary(knownCount, banksCount),
        onClick = remember(onPage) { { onPage(SettingsPage.NEVER) } },
    )
}
