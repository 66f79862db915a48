/*
 * Builds the settings screen as one composable that keeps a saveable page value and switches
 * between a front page and the HELPER, LANGUAGE, LINKS and NEVER sub-pages. Local Compose state is
 * read from Prefs and handed to row composables as values plus setter lambdas, so edits made in a
 * row show here at once. Pact data is refreshed once, off the main thread, when the screen is
 * entered. Destructive actions share one confirmation dialog, and changes to helper or mode end
 * with a call that restarts the watch service.
 */
package com.cydato.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cydato.app.Health
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.WatchService
import com.cydato.app.helper.Backend
import com.cydato.app.helper.HelperLink
import com.cydato.app.helper.PactLink
import com.cydato.app.links.LinkGuard
import com.cydato.engine.HelperMode
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Most values are read from Prefs once per composition and then kept current only through the
 * callbacks below. initialPage lets a caller open the screen directly on a sub-page.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onSetupCheck: () -> Unit,
    onFix: () -> Unit = {},
    onConnectHelper: () -> Unit = {},
    onHelpSomeone: () -> Unit = {},
    initialPage: SettingsPage = SettingsPage.MAIN,
) {
    val c = LocalContext.current
    // Created once per composition, so every lambda below works on the same Prefs instance.
    val prefs = remember { Prefs(c) }
    // Recomposes periodically so the protection status below stays current.
    rememberTicker()

    // rememberSaveable keeps the current sub-page across activity recreation, such as rotation.
    // The plain remember values below are read from Prefs again in that case.
    val page = rememberSaveable { mutableStateOf(initialPage) }
    // On a sub-page, system back returns to MAIN; on MAIN it is left to the caller.
    BackHandler(enabled = page.value != SettingsPage.MAIN) {
        page.value = SettingsPage.MAIN
    }

    // Null whenever Prefs reports no helper. Null hides the mode picker and both danger links on
    // the HELPER page.
    var helperName by remember { mutableStateOf(if (prefs.hasHelper) prefs.helperName else null) }
    var mode by remember { mutableStateOf(prefs.effectiveMode) }
    // These counts are snapshots. Only the NEVER page callbacks change them after the first read.
    var known by remember { mutableIntStateOf(prefs.knownHashes.size) }
    var banks by remember { mutableIntStateOf(prefs.trustedSenderKeys.size) }
    // Scam and not-scam marks are summed into one count, e.g. 3 scam plus 2 not-scam gives 5.
    var answers by remember { mutableIntStateOf(prefs.scamMarks.size + prefs.notScamMarks.size) }
    var weeklyOn by remember { mutableStateOf(prefs.weeklyScamOn) }
    var shareOn by remember { mutableStateOf(prefs.shareAnswersOn) }
    var webRiskOn by remember { mutableStateOf(prefs.webRiskOn) }
    var domainAgeOn by remember { mutableStateOf(prefs.domainAgeOn) }
    var shortLookupOn by remember { mutableStateOf(prefs.shortLinkLookupOn) }
    // Not remembered, so this is read again on each recomposition. With the ticker, it follows
    // changes made outside this screen.
    val gatewayOn = LinkGuard.gatewayOn(c)
    // The result callback is empty. The new gateway state is picked up by the next recomposition
    // through LinkGuard.gatewayOn.
    val gateway = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { }
    var safeWordSet by remember { mutableStateOf(prefs.hasSafeWord) }
    // Like gatewayOn, this is read on every recomposition rather than remembered.
    val protectionOn = Health.protectionOn(c)
    var connected by remember { mutableStateOf(prefs.pactConnected) }
    var pactDetails by remember { mutableStateOf(prefs.pactDetails) }
    var longCallOn by remember { mutableStateOf(prefs.longCallAlert) }
    // Kept as a MutableState object instead of a delegated var, so HelpSomeoneRows can receive it
    // and write it directly.
    val helping = remember { mutableStateOf(if (prefs.helpingPactId != null) prefs.helpingName else null) }
    var friendAlert by remember { mutableStateOf<String?>(null) }
    // Background threads and IO work use the application context, not the activity's context.
    val appCtx = c.applicationContext

    // Refresh both pacts off the main thread, then re-read what prefs now hold.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time this composable enters composition. Each
        // refresh runs only if its pact id is stored.
        if (prefs.pactId != null) {
            withContext(Dispatchers.IO) { refreshPairedLink(appCtx) }
            // These reads happen after the IO block returns, so they see what the refresh left in
            // Prefs.
            connected = prefs.pactConnected
            mode = prefs.effectiveMode
        }
        if (prefs.helpingPactId != null) {
            withContext(Dispatchers.IO) { HelperLink.refresh(appCtx) }
            // The id is checked again after the refresh, so if it is gone by then, helping becomes
            // null.
            helping.value = if (prefs.helpingPactId != null) prefs.helpingName else null
        }
    }

    // After a helper is picked, the name is stored, connection and mode are read again from Prefs,
    // and applied restarts a set-up watch.
    val pickHelper = rememberHelperPicker { name ->
        helperName = name; connected = prefs.pactConnected; mode = prefs.effectiveMode; applied(prefs, c)
    }

    // Confirmation dialog for destructive actions.
    var confirm by remember { mutableStateOf<Confirm?>(null) }
    // Only one confirmation can be open at a time. Both buttons clear confirm, and the confirm
    // button does so before running the action.
    confirm?.let { cf ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = { confirm = null; cf.action() }) {
                    // A Confirm without its own confirmLabel falls back to the generic remove
                    // label.
                    Text(cf.confirmLabel ?: stringResource(R.string.settings_remove_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(cf.title) },
            text = { cf.body?.let { Text(it) } },
        )
    }

    // On sub-pages, the top bar's back returns to MAIN. Only MAIN calls the caller's onBack.
    when (page.value) {
        // ── Front page: one entry per sub-page. ──
        SettingsPage.MAIN -> RukoScreen(stringResource(R.string.settings_title), onBack = onBack) {
            SettingsSection {
                ProtectionRows(protectionOn, onSetupCheck, onFix)
            }

            SettingsSection {
                NavigationRows(
                    onPage = { page.value = it },
                    c = c, gatewayOn = gatewayOn,
                    helperName = helperName, mode = mode,
                )
            }

            SettingsSection {
                WeeklyFamilyNeverRows(
                    onPage = { page.value = it }, c = c, prefs = prefs,
                    weeklyOn = weeklyOn, onWeeklyChange = { weeklyOn = it },
                    safeWordSet = safeWordSet, onSafeWordChange = { safeWordSet = it },
                    knownCount = known, banksCount = banks,
                )
            }

            // Helping someone else needs the backend.
            if (Backend.configured) {
                SettingsSection {
                    HelpSomeoneRows(
                        onHelpSomeone = onHelpSomeone, appCtx = appCtx,
                        helping = helping, onConfirm = { confirm = it },
                    )
                }
            }

            SettingsSection {
                AnswerRows(context = c, prefs = prefs, shareOn = shareOn, onShareChange = { shareOn = it })
            }

            // The version text is a fixed literal placed into the formatted string resource.
            Text(
                text = stringResource(R.string.settings_version, "2.0-lite"),
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium,
                color = colorResource(R.color.ink_soft),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
        }

        // ── Helper ──
        SettingsPage.HELPER -> RukoScreen(
            stringResource(R.string.settings_section_helper), onBack = { page.value = SettingsPage.MAIN },
        ) {
            SettingsSection {
                HelperRows(helperName, connected, pickHelper)
            }

            // The mode picker and both danger links exist only while a helper name is set.
            helperName?.let { name ->
                SettingsSection {
                    // Mode picker
                    ModeRows(
                        prefs = prefs, appCtx = appCtx, context = c,
                        onConnectHelper = onConnectHelper, mode = mode, onModeChange = { mode = it }, connected = connected,
                    )
                }

                // Pact details and alerts, only while the pact is live.
                if (Backend.configured && connected) {
                    // The details section and the disconnect link below share the same condition,
                    // so they always appear together.
                    SettingsSection {
                        HelperDetailRows(
                            name = name, c = c, appCtx = appCtx,
                            friendAlert = friendAlert, onFriendAlert = { friendAlert = it },
                            prefs = prefs, pactDetails = pactDetails, onDetails = { pactDetails = it },
                            longCallOn = longCallOn, onLongCallOn = { longCallOn = it },
                        )
                    }
                }

                if (Backend.configured && connected) {
                    val disconnectLabel = stringResource(R.string.settings_disconnect, name)
                    val disconnectBody = stringResource(R.string.settings_confirm_disconnect_body, name)
                    DangerLink(disconnectLabel) {
                        // The one label serves as the dialog title and the confirm button text.
                        confirm = Confirm(disconnectLabel, disconnectBody, disconnectLabel) {
                            // Leave the pact on the backend, then forget it here.
                            val id = prefs.pactId
                            // The id is captured before clearPact, so the background leave still
                            // has it after local state is cleared. thread returns at once, so the
                            // dialog does not wait for the network.
                            thread { PactLink.leave(appCtx, id) }
                            prefs.clearPact(); connected = false
                            mode = prefs.effectiveMode; applied(prefs, c)
                        }
                    }
                }

                val removeLabel = stringResource(R.string.settings_remove, name)
                val removeBody = stringResource(R.string.settings_confirm_remove_body, name)
                // This Confirm has no confirmLabel, so its button shows the generic remove label.
                DangerLink(removeLabel) {
                    confirm = Confirm(removeLabel, removeBody) {
                        // Leave the pact if there is one, then forget pact and helper here.
                        prefs.pactId?.let { id -> thread { PactLink.leave(appCtx, id) } }
                        // Pact is cleared before helper. Mode is then read again, since
                        // effectiveMode may change with both gone.
                        prefs.clearPact(); prefs.removeHelper()
                        connected = false; helperName = null; mode = prefs.effectiveMode; applied(prefs, c)
                    }
                }
            }
        }

        // ── Language ──
        SettingsPage.LANGUAGE -> RukoScreen(
            stringResource(R.string.settings_section_language),
            stringResource(R.string.settings_language_body),
            onBack = { page.value = SettingsPage.MAIN },
        ) {
            // Choosing a language also returns to the front page.
            LanguageList { page.value = SettingsPage.MAIN }
        }

        // ── Links: the link gateway and the lookup switches. ──
        SettingsPage.LINKS -> RukoScreen(
            stringResource(R.string.settings_section_links), onBack = { page.value = SettingsPage.MAIN },
        ) {
            SettingsSection {
                LinkRows(
                    gatewayOn = gatewayOn, context = c,
                    askGateway = gateway,
                    prefs = prefs,
                    webRiskOn = webRiskOn, onWebRiskOn = { webRiskOn = it },
                    domainAgeOn = domainAgeOn, onDomainAgeOn = { domainAgeOn = it },
                    shortLookupOn = shortLookupOn, onShortLookupOn = { shortLookupOn = it },
                )
            }
        }

        // ── Never again: what this phone remembers. ──
        SettingsPage.NEVER -> RukoScreen(
            stringResource(R.string.settings_section_never), onBack = { page.value = SettingsPage.MAIN },
        ) {
            SettingsSection {
                NeverRows(
                    knownCount = known, onKnownChange = { known = it },
                    prefs = prefs, context = c,
                    banksCount = banks, onBanksChange = { banks = it },
                    markedCount = answers, onMarkedChange = { answers = it },
                )
            }
        }
    }
}

/**
 * Fire-and-forget: the update runs on a new thread, and runCatching discards any failure. Nothing
 * happens when no pact id is stored.
 */
internal fun syncPact(prefs: Prefs, app: Context) {
        if (prefs.pactId != null) thread { runCatching { PactLink.update(app) } }
    }

// Applies changed settings to a running watch; skipped before setup is finished.
internal fun applied(prefs: Prefs, context: Context) {
    // Each helper or mode change in this file ends here, so the watch service picks up the new
    // settings.
    if (prefs.setupDone) WatchService.start(context)
}

/**
 * Maps a mode to its title string resource id. The when has no else branch, so a new HelperMode
 * value must be added here before this compiles.
 */
internal fun modeTitle(mode: HelperMode): Int = when (mode) {
    HelperMode.JUST_ME -> R.string.mode_just_me_title
    HelperMode.ASK_FIRST -> R.string.mode_ask_title
    HelperMode.AUTO -> R.string.mode_auto_title
}

/**
 * The summary line for "Never again": the stored counts joined by " · ",
 * or a "none" line when nothing is stored.
 */
@Composable
internal fun neverSummary(known: Int, banks: Int): String {
    // Zero counts are left out. E.g. known=2 with banks=0 gives one part, and known=2 with banks=1
    // gives both parts joined by the separator.
    val parts = buildList {
        if (known > 0) add(pluralStringResource(R.plurals.settings_known, known, known))
        if (banks > 0) add(pluralStringResource(R.plurals.settings_banks, banks, banks))
    }
    // Only when both counts are zero or below does the summary fall back to the "none" string.
    return if (parts.isEmpty()) stringResource(R.string.settings_never_none) else parts.joinToString(" · ")
}

/**
 * Tapping the row and tapping the radio button both call onSelect, so either one picks the mode.
 */
@Composable
internal fun ModeRow(title: Int, body: Int, selected: Boolean, onSelect: () -> Unit) {
    SettingRow(
        title = stringResource(title),
        supporting = stringResource(body),
        onClick = onSelect,
        leading = { RadioButton(selected, onSelect) },
    )
}

/**
 * A full-width text button in the danger color, kept at least 48dp tall so it remains an easy
 * touch target.
 */
@Composable
private fun DangerLink(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
        Text(label, color = colorResource(R.color.danger), style = MaterialTheme.typography.bodyLarge)
    }
}
