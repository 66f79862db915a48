/*
 * Builds the settings list as four SettingRow entries separated by RowDivider. Each row's summary
 * comes from the state passed in: the helper name and mode, the app language read through the
 * Context, and whether the gateway is on. Navigation leaves only through onPage with a
 * SettingsPage value.
 */
package com.cydato.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cydato.app.AppLanguage
import com.cydato.app.R
import com.cydato.engine.HelperMode
import com.cydato.engine.Lang

/**
 * The settings section rows: helper, language, links and edition. The first
 * three open their sub-page on click.
 */
@Composable
internal fun ColumnScope.NavigationRows(
    onPage: (SettingsPage) -> Unit,
    c: Context,
    gatewayOn: Boolean,
    helperName: String?,
    mode: HelperMode,
) {
    // With a null helperName the row shows only the no-helper title. Otherwise it joins the name
    // and the mode's title, so a helper named X shows "X · " followed by that mode's title.
    val helperValue = if (helperName == null) stringResource(R.string.settings_no_helper_title)
    else helperName + " · " + stringResource(modeTitle(mode))
    SettingRow(stringResource(R.string.settings_section_helper), helperValue, onClick = { onPage(SettingsPage.HELPER) })
    RowDivider()
    // English has no beta tag; every other language is marked beta.
    val currentLang = AppLanguage.current(c)
    val langValue = if (currentLang == Lang.EN) currentLang.nativeName
    else currentLang.nativeName + " · " + stringResource(R.string.language_beta)
    SettingRow(stringResource(R.string.settings_section_language), langValue, onClick = { onPage(SettingsPage.LANGUAGE) })
    RowDivider()
    // The links summary shows its on text only when gatewayOn is true; otherwise it reuses the
    // generic off status string.
    SettingRow(
        stringResource(R.string.settings_section_links),
        stringResource(if (gatewayOn) R.string.settings_links_summary_on else R.string.status_off),
        onClick = { onPage(SettingsPage.LINKS) },
    )
    RowDivider()
    SettingRow(
        stringResource(R.string.settings_edition_lite_title),
        stringResource(R.string.settings_edition_lite_body),
    )
}
