/*
 * Shows three settings rows: known numbers, trusted bank senders and the person's own scam
 * answers. Each row shows either a count or a none line. A Clear button appears only when the
 * count is above zero. Tapping it first wipes the stored data through Prefs or Answers, then
 * passes 0 to that row's callback, so the caller's count redraws the row without the button.
 */
package com.cydato.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.signals.Answers

/**
 * What this phone remembers, each with a way to forget it: the known numbers, the bank senders the
 * person trusts, and their own scam / not-scam answers.
 */
@Composable
internal fun ColumnScope.NeverRows(
    knownCount: Int,
    onKnownChange: (Int) -> Unit,
    prefs: Prefs,
    context: Context,
    banksCount: Int,
    onBanksChange: (Int) -> Unit,
    markedCount: Int,
    onMarkedChange: (Int) -> Unit,
) {
    // One label, read once, serves all three Clear buttons.
    val clear = stringResource(R.string.settings_clear)
    // The count chooses the plural form and also fills it, so 3 picks the form for 3 and shows 3.
    SettingRow(
        stringResource(R.string.settings_known_title),
        if (knownCount > 0) pluralStringResource(R.plurals.settings_known, knownCount, knownCount)
        else stringResource(R.string.settings_known_none),
        trailing = if (knownCount > 0) ({ RowButton(clear, { prefs.clearKnown(); onKnownChange(0) }) }) else null,
    )
    RowDivider()
    SettingRow(
        stringResource(R.string.settings_banks_title),
        if (banksCount > 0) pluralStringResource(R.plurals.settings_banks, banksCount, banksCount)
        else stringResource(R.string.settings_banks_none),
        trailing = if (banksCount > 0) ({ RowButton(clear, { prefs.trustedSenderKeys = emptySet(); onBanksChange(0) }) }) else null,
    )
    RowDivider()
    SettingRow(
        stringResource(R.string.settings_answers_title),
        if (markedCount > 0) stringResource(R.string.settings_answers_count, markedCount)
        else stringResource(R.string.settings_answers_none),
        trailing = if (markedCount > 0) ({ RowButton(clear, { Answers.clear(context); onMarkedChange(0) }) }) else null,
    )
}
