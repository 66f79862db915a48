package com.cydato.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.cydato.app.Prefs
import com.cydato.app.R

/**
 * Settings rows for the weekly switch, the safe-word switch and the NEVER page, split by dividers.
 */
internal class WeeklyFamilyNeverSection(
    private val page: MutableState<SettingsPage>,
    private val prefs: Prefs,
    private val weekly: MutableState<Boolean>,
    private val safeWord: MutableState<Boolean>,
    private val known: MutableIntState,
    private val banks: MutableIntState,
) {
    @Composable
    operator fun invoke(settingsSection: ColumnScope) {
        SettingRow(
            stringResource(R.string.settings_weekly),
            stringResource(R.string.settings_weekly_short),
            trailing = { WeeklySwitchContent(prefs, weekly) },
        )
        RowDivider()
        SettingRow(
            stringResource(R.string.settings_family_title),
            stringResource(R.string.settings_family_short),
            trailing = { SafeWordSwitchContent(prefs, safeWord) },
        )
        RowDivider()

        // The summary comes from the current known and banks counts, so it changes with them. The
        // click only switches page to NEVER and is remembered per page state.
        SettingRow(
            stringResource(R.string.settings_section_never),
            neverSummary(known.intValue, banks.intValue),
            onClick = remember(page) { { page.value = SettingsPage.NEVER } },
        )
    }
}
