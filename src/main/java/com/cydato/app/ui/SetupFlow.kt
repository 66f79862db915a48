/*
 * Drives a setup wizard in Compose that shows one screen at a time. A step list is built once for
 * each mode: full setup, fixing missing permissions, or the finishing items. A saved index then
 * picks the step that the when over StepKind renders. Most branches draw a RukoScreen and call
 * next() to advance, and next() ends the flow through onDone; the TEST step ends the full flow
 * itself, after showing a sample warning. Permission and link state is read from Health and
 * LinkGuard during composition rather than stored. Choices go straight to Prefs, while the helper,
 * mode and known-number screens keep their own display state.
 */
package com.cydato.app.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cydato.app.Health
import com.cydato.app.Level
import com.cydato.app.Perm
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.TestLog
import com.cydato.app.WatchService
import com.cydato.app.helper.Backend
import com.cydato.app.intervene.WarningInfo
import com.cydato.app.intervene.WarningOverlay
import com.cydato.app.links.LinkGuard
import com.cydato.app.signals.PhoneNumbers
import com.cydato.engine.Action
import com.cydato.engine.Decision
import com.cydato.engine.HelperMode
import com.cydato.engine.RuleId

/**
 * Opened with an ACTION_VIEW intent by the keep-running step's primary button, before the user has
 * opened any settings page.
 */
private const val KEEP_RUNNING_URL = "https://setup-guide.example/keep-running"

// Permissions whose system popups are asked together on one setup screen.
private val POPUPS = listOf(Perm.PHONE, Perm.CONTACTS, Perm.NOTIFICATIONS)

/**
 * Keeps the order of Perm.shipped, but folds the popup group into the step of its first member.
 * For example, shipped [PHONE, CONTACTS, CALL_SCREENING, NOTIFICATIONS] gives Step(PHONE,
 * also=[CONTACTS, NOTIFICATIONS]) followed by Step(CALL_SCREENING).
 */
private fun permissionSteps(): List<Step> = Perm.shipped.mapNotNull { perm ->
    when (perm) {
        // This branch must come before the "in POPUPS" branch, or the first popup permission would
        // also be dropped.
        POPUPS.first() ->
            Step(StepKind.PERMISSION, perm, POPUPS.drop(1).filter { it in Perm.shipped })
        in POPUPS -> null
        else -> Step(StepKind.PERMISSION, perm)
    }
}

/**
 * The index and progress math in SetupFlow assume this order: LANGUAGE and WELCOME sit at indices
 * 0 and 1, and TEST comes last.
 */
private fun setupSteps(): List<Step> = buildList {
    add(Step(StepKind.LANGUAGE))
    add(Step(StepKind.WELCOME))
    add(Step(StepKind.PRIVACY))
    add(Step(StepKind.HELPER))
    addAll(permissionSteps())
    // Battery comes after every permission.
    add(Step(StepKind.KEEP_RUNNING))
    add(Step(StepKind.LINKS))
    add(Step(StepKind.TEST))
}

/**
 * Used only when SetupFlow is called with finish; reaching the end of this list sets
 * prefs.finishSetupDone.
 */
private fun finishSteps(): List<Step> = buildList {
    add(Step(StepKind.KNOWN))
    add(Step(StepKind.SAFE_WORD))
}

/**
 * Walks the user through setup; nothing counts as set up until the test
 * warning has been shown once.
 *
 * @param onlyFix show only the permissions that are missing.
 * @param finish show only the finishing items (known numbers, safe word).
 */
@Composable
fun SetupFlow(
    onDone: () -> Unit,
    onlyFix: Boolean = false,
    onHelpSomeone: () -> Unit = {},
    finish: Boolean = false,
) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    // Survives configuration changes, whereas steps is rebuilt; the coerceIn below keeps a stale
    // index in range.
    var index by rememberSaveable { mutableIntStateOf(0) }

    // Built once for each (onlyFix, finish) pair, so in onlyFix mode the list of missing
    // permissions is a snapshot and granting one does not remove its step. finish wins when both
    // flags are set.
    val steps = remember(onlyFix, finish) {
        when {
            finish -> finishSteps()
            // Each missing permission gets its own step with an empty also list, so popup
            // permissions are not bundled here. The PHONE fallback keeps the list non-empty,
            // because coerceIn(0, -1) on an empty list would throw.
            onlyFix -> Health.missing(context, Level.BASIC)
                .map { Step(StepKind.PERMISSION, it) }
                .ifEmpty { listOf(Step(StepKind.PERMISSION, Perm.PHONE)) }
            else -> setupSteps()
        }
    }

    val tick = rememberTicker()
    val request = rememberPermissionRequester()
    val requestPopups = rememberPopupRequester()

    // Disabled on the first step, so Back there falls through to the default handler and leaves
    // this flow.
    BackHandler(enabled = index > 0) { index-- }

    // Shared by every branch except the second tap on TEST, which calls onDone itself and so never
    // sets finishSetupDone.
    fun next() {
        if (index < steps.lastIndex) index++ else {
            // Last step: mark the finishing pass done when this was one.
            if (finish) prefs.finishSetupDone = true
            onDone()
        }
    }

    val step = steps[index.coerceIn(0, steps.lastIndex)]
    // Only the permission steps are counted in the step label.
    val permissionSteps = steps.filter { it.kind == StepKind.PERMISSION }
    // There is no bar on the first two steps or in the fix and finish modes. Otherwise progress is
    // the 1-based position over the total: with 4 permission steps there are 11 steps, so PRIVACY
    // at index 2 shows 3/11 ≈ 0.27 and TEST shows 11/11.
    val shownProgress = if (onlyFix || finish || index <= 1) null
        else (index + 1f) / steps.size

    when (step.kind) {

        StepKind.LANGUAGE -> RukoScreen(
            title = stringResource(R.string.setup_language_title),
            body = stringResource(R.string.setup_language_body),
            primaryLabel = stringResource(R.string.action_continue),
            onPrimary = ::next,
        ) { RukoThermometerMark() }

        StepKind.WELCOME -> RukoScreen(
            title = stringResource(R.string.setup_welcome_title),
            body = stringResource(R.string.setup_welcome_body),
            primaryLabel = stringResource(R.string.action_continue),
            onPrimary = ::next,
            links = if (Backend.configured) {
                // This link calls onHelpSomeone instead of advancing, and it appears only when
                // Backend.configured is true.
                listOf(stringResource(R.string.setup_help_someone) to onHelpSomeone)
            } else emptyList(),
            hero = { WelcomeScene() },
        )

        StepKind.PRIVACY -> RukoScreen(
            title = stringResource(R.string.setup_privacy_title),
            body = stringResource(R.string.setup_privacy_body),
            progress = shownProgress,
            primaryLabel = stringResource(R.string.action_continue),
            onPrimary = ::next,
            hero = { RukoThermometerMark() },
        )

        StepKind.HELPER -> HelperStep(prefs, shownProgress, ::next)

        StepKind.PERMISSION -> {
            // Every PERMISSION step built in this file carries a perm, so the non-null assertion
            // holds for them.
            val perm = step.perm!!
            // The popup permissions are asked together on one screen.
            val group = listOf(perm) + step.also
            val bundled = step.also.isNotEmpty()
            // Health is re-read on every composition, so the button switches from Allow to
            // Continue only once every permission in the group reports on.
            val granted = group.all { Health.isOn(context, it) }
            RukoScreen(
                title = if (bundled) stringResource(R.string.setup_popups_title)
                    else stringResource(perm.title),
                body = if (bundled) stringResource(R.string.setup_popups_body)
                    else stringResource(perm.explain),
                stringResource(
                    R.string.setup_permission_step,
                    permissionSteps.indexOf(step) + 1,
                    permissionSteps.size,
                ),
                progress = shownProgress,
                primaryLabel = stringResource(if (granted) R.string.action_continue else R.string.action_allow),
                onPrimary = {
                    when {
                        granted -> next()
                        // Only the permissions still off are passed to the popup requester, so
                        // popups that were already granted are not asked again.
                        bundled -> requestPopups(group.filterNot { Health.isOn(context, it) })
                        else -> request(perm)
                    }
                },
                links = if (granted) emptyList()
                    else listOf(stringResource(R.string.action_skip) to ::next),
                hero = { SetupIllustration(perm) },
            ) {
                // In a bundled step, each permission gets a title row, teal when granted. Its text
                // reads "is on" once granted and gives the permission's explanation until then.
                if (bundled) group.forEach { p ->
                    val done = Health.isOn(context, p)
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(p.title),
                        style = MaterialTheme.typography.titleMedium,
                        color = colorResource(if (done) R.color.teal_700 else R.color.ink))
                    Text(stringResource(if (done) R.string.permission_is_on else p.explain),
                        style = MaterialTheme.typography.bodyMedium,
                        color = colorResource(R.color.ink_soft))
                }
                // A single permission that is already granted: say it is on.
                if (granted && !bundled) Text(
                    stringResource(R.string.permission_is_on),
                    style = MaterialTheme.typography.titleMedium,
                    color = colorResource(R.color.teal_700),
                )
                // Because && short-circuits, remember is only reached on the CALL_SCREENING step,
                // and there the install check runs once and is cached for as long as the step
                // stays shown.
                val truecaller = perm == Perm.CALL_SCREENING &&
                    remember { Health.truecallerInstalled(context) }
                if (truecaller) {
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.perm_truecaller_note),
                        style = MaterialTheme.typography.bodyMedium,
                        color = colorResource(R.color.ink_soft))
                }
            }
        }

        StepKind.KEEP_RUNNING -> {
            // Whether the guide was seen decides which button is promoted.
            var opened by rememberSaveable { mutableStateOf(false) }
            val guide = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(KEEP_RUNNING_URL),
            )
            // The app's own details page in system settings.
            val appPage = Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            )
            // A failed launch is swallowed by runCatching, yet opened still becomes true, so
            // either link promotes Continue whether or not a page appeared. NEW_TASK lets
            // startActivity work from a context that is not an Activity.
            fun openSettings(intent: Intent) {
                runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                opened = true
            }
            // Skip disappears once the guide has been opened.
            val secondary = buildList<Pair<String, () -> Unit>> {
                add(stringResource(R.string.setup_keep_settings) to { openSettings(appPage) })
                if (!opened) add(stringResource(R.string.action_skip) to ::next)
            }

            RukoScreen(
                title = stringResource(R.string.setup_keep_title),
                body = stringResource(R.string.setup_keep_body),
                progress = shownProgress,
                primaryLabel = stringResource(if (opened) R.string.action_continue else R.string.setup_keep_show),
                onPrimary = {
                    if (opened) next() else openSettings(guide)
                },
                links = secondary,
            )
        }

        StepKind.LINKS -> {
            // Link protection is requested through the system's own dialog;
            // the step can be skipped.
            val gatewayOn = LinkGuard.gatewayOn(context)
            // The result callback is empty; gatewayOn is read from LinkGuard on each composition
            // instead. The launch is wrapped in runCatching because it throws when nothing can
            // handle the request.
            val ask = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { }
            RukoScreen(
                title = stringResource(R.string.setup_links_title),
                body = stringResource(R.string.setup_links_body),
                progress = shownProgress,
                primaryLabel = stringResource(if (gatewayOn) R.string.action_continue else R.string.action_allow),
                onPrimary = {
                    if (gatewayOn) next()
                    else runCatching { ask.launch(LinkGuard.gatewayRequest(context)) }
                },
                links = if (gatewayOn) emptyList()
                    else listOf(stringResource(R.string.action_skip) to ::next),
            ) {
                // The extra note below is shown whether or not the gateway is on.
                if (gatewayOn) Text(stringResource(R.string.permission_is_on),
                    style = MaterialTheme.typography.titleMedium,
                    color = colorResource(R.color.teal_700))
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.setup_links_extra),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colorResource(R.color.ink_soft))
            }
        }

        StepKind.KNOWN -> KnownNumbersStep(prefs, shownProgress, ::next)

        StepKind.SAFE_WORD -> RukoScreen(
            title = stringResource(R.string.setup_safeword_title),
            body = stringResource(R.string.setup_safeword_body),
            progress = shownProgress,
            primaryLabel = stringResource(R.string.setup_safeword_yes),
            onPrimary = { prefs.hasSafeWord = true; next() },
            links = listOf(stringResource(R.string.action_skip) to ::next),
        )

        StepKind.TEST -> {
            // Makes the step two-tap: the first tap shows the warning and the second completes
            // setup.
            var shown by rememberSaveable { mutableStateOf(false) }
            RukoScreen(
                title = stringResource(R.string.setup_test_title),
                body = stringResource(R.string.setup_test_body),
                progress = shownProgress,
                primaryLabel = stringResource(if (shown) R.string.setup_finish else R.string.setup_test_show),
                onPrimary = {
                    if (!shown) {
                        // Show the real overlay once; if it cannot appear,
                        // say so.
                        val action = if (prefs.hasHelper) Action.ASK_TO_ALERT_HELPER
                            else Action.WARN
                        // The Decision is built here instead of coming from a real event, and it
                        // carries the saved helper name and number for the overlay to show.
                        val info = WarningInfo(
                            Decision(action, RuleId.R1, 7, "test"),
                            prefs.helperName,
                            prefs.helperNumber,
                        )
                        if (!WarningOverlay.show(context, info)) {
                            Toast.makeText(context,
                                R.string.overlay_off_toast,
                                Toast.LENGTH_LONG).show()
                        }
                        // Set even when the overlay could not be shown, so the user can still
                        // finish after the toast.
                        shown = true
                    } else {
                        // Level is reported as FULL only when notification access is on; every
                        // other case is logged as BASIC.
                        prefs.setupDone = true
                        val lvl = if (Health.isOn(context, Perm.NOTIFICATION_ACCESS)) "FULL"
                            else "BASIC"
                        TestLog.record(context,
                            TestLog.Type.SETUP_DONE,
                            "level=$lvl mode=${prefs.effectiveMode}")
                        WatchService.start(context)
                        onDone()
                    }
                },
            )
        }
    }
}

/**
 * Shows the helper choice. Until a helper name exists, the primary button opens the picker and
 * Skip stores JUST_ME. After a name is picked, the mode chooser appears and Continue advances.
 */
@Composable
private fun HelperStep(prefs: Prefs, progress: Float?, onNext: () -> Unit) {
    // Null unless prefs.hasHelper is true, so a stored name alone does not count as a chosen
    // helper. Plain remember means the value is read again from prefs after a configuration
    // change.
    var name by remember { mutableStateOf(prefs.helperName.takeIf { prefs.hasHelper }) }
    // Held in composition state: prefs getters are not observed by Compose.
    var picked by remember { mutableStateOf(prefs.effectiveMode) }
    // After a pick, the chooser highlights ASK_FIRST. In this function, prefs.mode is written only
    // by Skip and by the chooser callback.
    val pick = rememberHelperPicker { newName ->
        name = newName
        picked = HelperMode.ASK_FIRST
    }

    RukoScreen(
        title = stringResource(R.string.setup_helper_title),
        body = stringResource(R.string.setup_helper_body),
        progress = progress,
        primaryLabel = stringResource(if (name == null) R.string.setup_helper_pick else R.string.action_continue),
        onPrimary = {
            if (name == null) pick() else onNext()
        },
        links = if (name == null) listOf(stringResource(R.string.action_skip) to {
            prefs.mode = HelperMode.JUST_ME
            onNext()
        }) else listOf(stringResource(R.string.settings_change_helper) to pick),
    ) {
        name?.let { chosen ->
            Text(stringResource(R.string.setup_helper_chosen, chosen),
                style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            // Each selection updates both the local highlight and prefs.mode, so the radio buttons
            // and the stored mode move together.
            ModeChooser(selected = picked) { mode ->
                picked = mode
                prefs.mode = mode
            }
        }
    }
}

/**
 * Lets the user pick the helper mode; AUTO is listed only when a backend is
 * configured.
 */
@Composable
fun ModeChooser(selected: HelperMode, onChoose: (HelperMode) -> Unit) {
    Text(stringResource(R.string.setup_mode_title), style = MaterialTheme.typography.titleMedium)
    // Read during composition, so AUTO appears or disappears only when this chooser recomposes.
    val auto = Backend.configured
    val options = listOf(
        HelperMode.JUST_ME to R.string.mode_just_me,
        HelperMode.ASK_FIRST to R.string.mode_ask_first,
    ) + (if (auto) listOf(HelperMode.AUTO to R.string.mode_auto) else emptyList())
    // Both the whole row and its radio button call onChoose, so a tap anywhere in the 56dp-high
    // row selects that mode.
    options.forEach { (mode, label) ->
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp)
                .selectable(selected = selected == mode) { onChoose(mode) }
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = selected == mode, onClick = { onChoose(mode) })
            Text(stringResource(label),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f).padding(start = 4.dp))
        }
    }
    Spacer(Modifier.height(8.dp))
    // The note comes from three cases: auto is unavailable, AUTO is selected, or another mode is
    // selected with AUTO available.
    Text(
        stringResource(
            when {
                !auto -> R.string.mode_auto_later
                selected == HelperMode.AUTO -> R.string.mode_auto_after_setup
                else -> R.string.mode_auto_note
            }
        ),
        style = MaterialTheme.typography.bodyMedium,
        color = colorResource(R.color.ink_soft))
}

@Composable
private fun KnownNumbersStep(prefs: Prefs, progress: Float?, onNext: () -> Unit) {
    // The number typed but not yet added survives configuration changes, and the field is cleared
    // only after a successful add.
    var number by rememberSaveable { mutableStateOf("") }
    // Starts from the number of hashes already stored, so numbers added on an earlier visit are
    // counted.
    var count by remember { mutableIntStateOf(prefs.knownHashes.size) }

    RukoScreen(
        title = stringResource(R.string.setup_known_title),
        body = stringResource(R.string.setup_known_body),
        progress = progress,
        primaryLabel = stringResource(R.string.action_continue),
        onPrimary = onNext,
    ) {
        OutlinedTextField(
            value = number,
            onValueChange = { number = it },
            label = { Text(stringResource(R.string.setup_known_hint)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        TextButton(
            onClick = {
                if (PhoneNumbers.normalize(number).length >= 10) {
                    prefs.addKnown(PhoneNumbers.hash(number))
                    number = ""
                    // The count is read back from prefs instead of incremented, so it shows
                    // whatever addKnown actually stored.
                    count = prefs.knownHashes.size
                }
            },
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text(stringResource(R.string.setup_known_add)) }
        // The count line is hidden until at least one number is stored.
        if (count > 0) {
            Text(
                pluralStringResource(R.plurals.setup_known_count, count, count),
                style = MaterialTheme.typography.bodyMedium,
                color = colorResource(R.color.ink_soft),
            )
        }
    }
}

/** The Ruko mark that heads the first steps of the tour. */
@Composable
private fun RukoThermometerMark() {
    // A null contentDescription marks the image as decorative, so accessibility services skip it.
    Image(
        painter = painterResource(R.drawable.ic_ruko_mark),
        contentDescription = null,
        modifier = Modifier.size(96.dp),
    )
}

/**
 * What the permission lets Ruko notice, as a small card in the tour's own words: a label, the
 * thing itself, and what Ruko makes of it.
 */
@Composable
private fun SetupIllustration(perm: Perm) {
    // Because this when is used as an expression with no else, a Perm without a branch here will
    // not compile, so a new permission needs its own card.
    val (label, thing, flag) = when (perm) {
        Perm.PHONE -> Triple(R.string.illus_on_call, R.string.illus_number, R.string.illus_unknown)
        // CONTACTS has no flag, so its card shows no chip.
        Perm.CONTACTS -> Triple(R.string.illus_saved, R.string.illus_saved_name, null)
        Perm.CALL_SCREENING -> Triple(R.string.illus_unknown, R.string.illus_number, R.string.illus_flag)
        Perm.USAGE -> Triple(R.string.illus_on_call, R.string.illus_amount, R.string.illus_pause)
        Perm.NOTIFICATION_ACCESS -> Triple(R.string.illus_wa_sender, R.string.illus_wa_file, R.string.illus_wa_size)
        Perm.NOTIFICATIONS, Perm.OVERLAY -> Triple(R.string.illus_on_call, R.string.illus_pause, R.string.illus_protecting)
    }
    InfoBox(colorResource(R.color.surface), Modifier.border(1.dp, colorResource(R.color.line), cardShape)) {
        Text(stringResource(label), color = colorResource(R.color.ink_soft), style = MaterialTheme.typography.bodyMedium)
        Text(stringResource(thing), color = colorResource(R.color.ink), style = MaterialTheme.typography.titleLarge)
        // The chip is drawn only when a flag string was chosen above, with a small gap before it.
        flag?.let {
            Spacer(Modifier.height(6.dp))
            StatusChip(stringResource(it), ChipTone.ATTENTION)
        }
    }
}
