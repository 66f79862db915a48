package com.cydato.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.cydato.app.AppLanguage
import com.cydato.app.R
import com.cydato.engine.HelperMode
import com.cydato.engine.Lang

/**
 * The settings section rows: helper, language, links and edition. The first
 * three open their sub-page on click.
 */
internal class SettingsSectionsContent(
    private val page: MutableState<SettingsPage>,
    private val context: Context,
    private val gatewayOn: Boolean,
    private val helperName: MutableState<String?>,
    private val mode: MutableState<HelperMode>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override operator fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(
            composer,
            "C142@7336L48,144@7566L30,141@7296L319,146@7632L12,150@7882L50,152@8114L32,149@7842L323,154@8182L12,156@8251L47,157@8333L90,158@8455L29,155@8211L292,162@8671L12,163@8715L52,163@8769L51,163@8704L117:SettingsScreen.kt#h0zjph",
        )
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1086279849,
                    changed,
                    -1,
                    "com.cydato.app.ui.SettingsScreen.<anonymous>.<anonymous> (SettingsScreen.kt:140)",
                )
            }
            // Read once so the null check and the concatenation see the same value.
            val name = helperName.value
            val value: String
            val helperSummary =
                stringResource(R.string.settings_section_helper, composer, 0)
            // No helper shows the no-helper title. Otherwise a name such as "Home" gives "Home · "
            // followed by the title for the current mode.
            if (name == null) {
                // Both branches read a string resource, so each gets its own group key to keep
                // slots aligned when name switches between null and non-null.
                composer.startReplaceGroup(-626697199)
                sourceInformation(composer, "143@7436L49")
                value = stringResource(R.string.settings_no_helper_title, composer, 0)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-626695445)
                sourceInformation(composer, "143@7501L31")
                value =
                    name +
                    " · " +
                    stringResource(modeTitle(mode.value), composer, 0)
                composer.endReplaceGroup()
            }
            composer.startReplaceGroup(-626693058)
            sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
            // The click lambda is rebuilt only on first composition (Composer.Empty) or when the
            // page state instance changes. Otherwise the stored one is reused, so SettingRow gets
            // the same instance across recompositions.
            val helperInvalid = composer.changed(page)
            val helperRemembered = composer.rememberedValue()
            val onHelperClick =
                if (helperInvalid || helperRemembered == Composer.Empty) {
                    val openHelper = { page.value = SettingsPage.HELPER }
                    composer.updateRememberedValue(openHelper)
                    openHelper
                } else {
                    helperRemembered
                }
            composer.endReplaceGroup()
            // The cast is needed because rememberedValue returns an untyped value.
            SettingRow(helperSummary, value, 0L, onHelperClick as () -> Unit, null, composer, 0x0, 0x14)
            RowDivider(composer, 0)
            val currentLang = AppLanguage.current(context)
            val langSummary =
                stringResource(R.string.settings_section_language, composer, 0)

            // English has no beta tag; every other language is marked beta.
            composer.startReplaceGroup(-626680141)
            sourceInformation(composer, "151@8042L38")
            val langValue: String
            if (currentLang == Lang.EN) {
                langValue = currentLang.nativeName
            } else {
                langValue =
                    currentLang.nativeName +
                        " · " +
                        stringResource(R.string.language_beta, composer, 0)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-626675520)
            sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
            // Same remember rule as the helper row. Each row has its own group key, so the three
            // stored lambdas never mix.
            val languageInvalid = composer.changed(page)
            val languageRemembered = composer.rememberedValue()
            val onLanguageClick =
                if (languageInvalid || languageRemembered == Composer.Empty) {
                    val openLanguage = { page.value = SettingsPage.LANGUAGE }
                    composer.updateRememberedValue(openLanguage)
                    openLanguage
                } else {
                    languageRemembered
                }
            composer.endReplaceGroup()
            SettingRow(
                langSummary,
                langValue,
                0L,
                onLanguageClick as () -> Unit,
                null,
                composer,
                0x0,
                0x14,
            )
            RowDivider(composer, 0)
            val linksSummary =
                stringResource(R.string.settings_section_links, composer, 0)
            // With the gateway off, the value reuses the generic status_off string.
            val linksValue =
                stringResource(
                    if (gatewayOn) R.string.settings_links_summary_on else R.string.status_off,
                    composer,
                    0,
                )
            composer.startReplaceGroup(-626664611)
            sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
            val linksInvalid = composer.changed(page)
            val linksRemembered = composer.rememberedValue()
            val onLinksClick =
                if (linksInvalid || linksRemembered == Composer.Empty) {
                    val openLinks = { page.value = SettingsPage.LINKS }
                    composer.updateRememberedValue(openLinks)
                    openLinks
                } else {
                    linksRemembered
                }
            composer.endReplaceGroup()
            SettingRow(linksSummary, linksValue, 0L, onLinksClick as () -> Unit, null, composer, 0x0, 0x14)
            RowDivider(composer, 0)
            // The edition row passes no click handler and no trailing content.
            SettingRow(
                stringResource(R.string.settings_edition_lite_title, composer, 0),
                stringResource(R.string.settings_edition_lite_body, composer, 0),
                0L,
                null,
                null,
                composer,
                0x0,
                0x1c,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
