/*
 * Runs both sides of helper pairing as Compose screens. ConnectHelperScreen moves through the
 * phases INTRO, CODE and CONNECTED: asking for a code fills code and expiresAt and moves to CODE,
 * and a polling effect keyed on the phase then calls refreshPairedLink until it reports a link and
 * moves to CONNECTED. HelperJoinScreen collects a code and a contact, calls HelperLink.join, and
 * then shows the helper's alert settings. Both screens keep busy and error state, store a
 * Backend.Failure code in error, and turn it into text with failureText and ErrorLine. The
 * starting state of each screen is read from Prefs.
 */
package com.cydato.app.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydato.app.Perm
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.WatchService
import com.cydato.app.helper.Backend
import com.cydato.app.helper.HelperAlertNotice
import com.cydato.app.helper.HelperLink
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows a pairing code to send to the helper over WhatsApp and waits until they have joined. */
@Composable
fun ConnectHelperScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    val appCtx = context.applicationContext
    val prefs = remember { Prefs(context) }
    val name = prefs.helperName ?: stringResource(R.string.helper_default_name)
    val scope = rememberCoroutineScope()
    // Starts in CONNECTED when prefs already records a pairing. Being remembered, it is not reset
    // by later recompositions.
    var phase by remember {
        mutableStateOf(
            if (prefs.pactConnected) ConnectPhase.CONNECTED else ConnectPhase.INTRO
        )
    }
    // Edits made in DetailsSection stay here and are passed to requestPairingCode when a code is
    // asked for.
    var details by remember { mutableStateOf(prefs.pactDetails) }
    var code by remember { mutableStateOf<String?>(null) }
    // Holds the expiry in epoch milliseconds. It stays 0 until a code has been received.
    var expiresAt by remember { mutableLongStateOf(0L) }
    // The clock the code is checked against, moved on when the code runs out.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Relaunched for each new expiry. The extra millisecond makes now strictly greater than
    // expiresAt on waking. For a code ending 60 s from now it sleeps 60 001 ms, and expired then
    // turns true. With the initial 0 the delay is negative, so it returns at once.
    LaunchedEffect(expiresAt) {
        delay(expiresAt - System.currentTimeMillis() + 1)
        now = System.currentTimeMillis()
    }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<Int?>(null) }

    // Ignores taps while a block is running. It clears the old error and note, then stores the
    // code of a Backend.Failure in error. Only Backend.Failure is caught here. The finally block
    // clears busy after both success and failure.
    fun run(block: suspend () -> Unit) {
        if (busy) return
        scope.launch {
            busy = true
            error = null
            note = null
            try {
                block()
            } catch (e: Backend.Failure) {
                error = e.code
            } finally {
                busy = false
            }
        }
    }

    // While the code is shown, check every four seconds whether the helper has joined.
    LaunchedEffect(phase) {
        // The effect is keyed on phase, so it is cancelled and restarted whenever phase changes,
        // and leaving CODE stops the polling.
        while (phase == ConnectPhase.CODE) {
            delay(4_000)
            val linked = withContext(Dispatchers.IO) { refreshPairedLink(appCtx) }
            if (linked) {
                phase = ConnectPhase.CONNECTED
                // The watch service is started only once setup has finished.
                if (prefs.setupDone) {
                    WatchService.start(context)
                }
            }
        }
    }

    when (phase) {
        // The setters are handed to requestPairingCode as callbacks. It runs inside run, so its
        // failures land in error.
        ConnectPhase.INTRO -> RukoScreen(
            title = stringResource(R.string.connect_title, name),
            body = stringResource(R.string.connect_body, name),
            primaryLabel = stringResource(
                if (busy) R.string.connect_working else R.string.connect_get_code
            ),
            onPrimary = {
                run { requestPairingCode(appCtx, details, { code = it }, { expiresAt = it }, { phase = it }) }
            },
            links = listOf(stringResource(R.string.action_back) to onDone),
            onBack = onDone
        ) {
            SettingsSection(null) {
                DetailsSection(name, details) { details = it }
            }
            Text(
                stringResource(R.string.connect_privacy),
                color = colorResource(R.color.ink_soft),
                style = MaterialTheme.typography.bodyMedium
            )
            error?.let { ErrorLine(failureText(it)) }
        }

        ConnectPhase.CODE -> {
            // Checked against the clock, which moves on when the code runs out. An expiresAt of 0,
            // the initial value, counts as expired.
            val expired = now > expiresAt
            RukoScreen(
                title = stringResource(R.string.connect_code_title, name),
                body = stringResource(R.string.connect_code_body, name),
                primaryLabel = stringResource(
                    if (expired) R.string.connect_new_code else R.string.connect_send_whatsapp
                ),
                onPrimary = {
                    if (expired) {
                        // Only code and expiresAt are replaced and phase stays CODE, so polling
                        // continues. The new expiry relaunches the timer effect.
                        run { requestNewPairingCode(appCtx, { code = it }, { expiresAt = it }) }
                    } else {
                        shareCode(context, code ?: "")
                    }
                },
                links = listOf(stringResource(R.string.action_back) to onDone),
                onBack = onDone
            ) {
                // Groups the digits in threes for reading aloud, so 123456 shows as 123 456.
                Text(
                    text = (code ?: "").chunked(3).joinToString(" "),
                    color = colorResource(R.color.ink),
                    style = MaterialTheme.typography.headlineLarge.copy(
                        fontSize = 48.sp,
                        letterSpacing = 4.sp
                    )
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(
                        if (expired) R.string.connect_code_expired else R.string.connect_waiting,
                        name
                    ),
                    color = colorResource(R.color.ink_soft),
                    style = MaterialTheme.typography.bodyLarge
                )
                error?.let { ErrorLine(failureText(it)) }
            }
        }

        ConnectPhase.CONNECTED -> RukoScreen(
            title = stringResource(R.string.connect_done_title, name),
            body = stringResource(R.string.connect_done_body, name),
            primaryLabel = stringResource(
                if (busy) R.string.connect_working else R.string.connect_test
            ),
            onPrimary = {
                run {
                    // A null result from ping counts as the "offline" failure. true selects the
                    // "arrived" note and false the "pending" one.
                    val delivered = HelperLink.ping(appCtx)
                        ?: throw Backend.Failure("offline")
                    note = if (delivered) R.string.connect_test_arrived
                        else R.string.connect_test_pending
                }
            },
            links = listOf(stringResource(R.string.action_done) to onDone),
            onBack = onDone
        ) {
            // run clears the note at every new attempt, so only the latest test result is shown.
            note?.let {
                Text(
                    stringResource(it, name),
                    color = colorResource(R.color.teal_700),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            error?.let { ErrorLine(failureText(it)) }
        }
    }
}

/**
 * Any code not listed falls back to the generic message. It is composable because stringResource
 * needs a composition.
 */
@Composable
private fun failureText(code: String): String = stringResource(
    when (code) {
        "offline" -> R.string.pair_error_offline
        "too_many_tries" -> R.string.pair_error_too_many
        "wrong_code" -> R.string.pair_error_wrong
        "not_configured" -> R.string.pair_error_not_ready
        else -> R.string.pair_error_other
    }
)

// Tries WhatsApp first and falls back to the system share sheet.
private fun shareCode(context: Context, code: String) {
    // Uses the same grouping in threes as the screen.
    val pretty = code.chunked(3).joinToString(" ")
    val text = context.getString(
        R.string.connect_share_text,
        pretty,
        context.getString(R.string.invite_url)
    )
    // The new-task flag lets the activity start from a context that may not be an Activity.
    val fallback = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        // Copies the share intent and narrows it to the WhatsApp package. If that app cannot take
        // it, startActivity throws and the catch opens the chooser instead. The chooser is a new
        // intent, so it needs the new-task flag again.
        context.startActivity(Intent(fallback).setPackage("com.whatsapp"))
    } catch (e: Exception) {
        context.startActivity(Intent.createChooser(fallback, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

@Composable
private fun ErrorLine(text: String) {
    Spacer(Modifier.height(12.dp))
    Text(
        text,
        color = colorResource(R.color.danger),
        style = MaterialTheme.typography.bodyLarge
    )
}

/** Helper side of pairing: enter the six-digit code to join. */
@Composable
fun HelperJoinScreen(onDone: () -> Unit, onSetUpMyself: (() -> Unit)? = null) {
    val context = LocalContext.current
    val appCtx = context.applicationContext
    val prefs = remember { Prefs(context) }
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var person by remember { mutableStateOf<Pair<String, String>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A stored helping pact id means this phone already helps someone, so the form is skipped.
    var joined by remember { mutableStateOf(prefs.helpingPactId != null) }
    var demoSent by remember { mutableStateOf(false) }
    // The picker returns a name and a number. The name labels the button and both go to
    // HelperLink.join.
    val pick = rememberContactPicker { name, number -> person = name to number }
    // The result is ignored, so joining and the demo go ahead whether or not notifications are
    // allowed.
    val askNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Runs once on first composition. After the refresh the pact id is read again, so if it was
    // cleared the screen drops back to the join form.
    LaunchedEffect(Unit) {
        if (prefs.helpingPactId != null) {
            withContext(Dispatchers.IO) { HelperLink.refresh(appCtx) }
            joined = prefs.helpingPactId != null
        }
    }

    if (joined) {
        val name = prefs.helpingName ?: stringResource(R.string.helper_alert_someone)
        rememberTicker()
        // Read on every recomposition rather than remembered, so it shows the current overlay
        // grant each time the screen recomposes.
        val fullScreen = Settings.canDrawOverlays(context)
        RukoScreen(
            title = stringResource(R.string.join_done_title, name),
            body = stringResource(R.string.join_done_body, name),
            primaryLabel = stringResource(R.string.action_done),
            onPrimary = onDone,
            links = listOfNotNull(
                stringResource(R.string.settings_stop_helping, name) to {
                    // leave runs on a plain background thread. The screen switches to the join
                    // form at once without waiting for it.
                    thread { HelperLink.leave(appCtx) }
                    joined = false
                },
                onSetUpMyself?.let { stringResource(R.string.join_setup_myself) to it }
            ),
            onBack = onDone
        ) {
            SettingsSection(null) {
                HelperAlertSettings(name, fullScreen, context)
            }
        }
        // Returning here keeps the join form below from being composed.
        return
    }

    RukoScreen(
        title = stringResource(R.string.join_title),
        body = stringResource(R.string.join_body),
        primaryLabel = stringResource(
            if (busy) R.string.connect_working else R.string.join_connect
        ),
        onPrimary = {
            val who = person
            if (code == HelperLink.DEMO_CODE) {
                // All zeros is a demo: a sample alert is shown five seconds later instead of joining.
                if (Build.VERSION.SDK_INT >= 33) {
                    askNotifications.launch("android.permission.POST_NOTIFICATIONS")
                }
                error = null
                demoSent = true
                // Posted to the main looper rather than tied to the composition, so the sample
                // alert still appears if the screen is left within the five seconds.
                Handler(Looper.getMainLooper()).postDelayed({
                    HelperAlertNotice.show(appCtx, "", "DEMO")
                }, 5000L)
            } else if (code.length != 6) {
                error = "wrong_code"
            } else if (who == null) {
                pick()
            } else if (!busy) {
                scope.launch {
                    busy = true
                    error = null
                    try {
                        // who was captured before launch, so the person sent is the one chosen at
                        // the moment of the tap.
                        withContext(Dispatchers.IO) { HelperLink.join(appCtx, code, who.first, who.second) }
                        if (Build.VERSION.SDK_INT >= 33) {
                            askNotifications.launch("android.permission.POST_NOTIFICATIONS")
                        }
                        // Notification permission is asked only after join returned without a
                        // failure.
                        joined = true
                    } catch (e: Backend.Failure) {
                        error = e.code
                    } finally {
                        busy = false
                    }
                }
            }
        },
        links = listOf(stringResource(R.string.action_back) to onDone),
        onBack = onDone
    ) {
        OutlinedTextField(
            value = code,
            onValueChange = { v -> code = v.filter { it.isDigit() }.take(6) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.headlineMedium,
            label = { Text(stringResource(R.string.join_code_label)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true
        )
        // demoSent is never reset, so the note stays for as long as the form is shown.
        if (demoSent) {
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.join_demo_sent),
                color = colorResource(R.color.ink),
                style = MaterialTheme.typography.bodyLarge
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.join_person_label),
            color = colorResource(R.color.ink),
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = pick,
            modifier = Modifier.fillMaxWidth(),
            shape = buttonShape
        ) {
            Text(person?.first ?: stringResource(R.string.join_pick_person))
        }
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.join_privacy),
            color = colorResource(R.color.ink_soft),
            style = MaterialTheme.typography.bodyMedium
        )
        error?.let { ErrorLine(failureText(it)) }
    }
}

/**
 * Full-screen alerts on the helper's phone: on when Ruko may show an alert over other apps,
 * otherwise a button to allow it.
 */
@Composable
private fun ColumnScope.HelperAlertSettings(name: String, fullScreen: Boolean, @Suppress("UNUSED_PARAMETER") context: Context) {
    // The same request as the tour's overlay step.
    val request = rememberPermissionRequester()
    // fullScreen comes from the caller's canDrawOverlays check. When it is false, the button asks
    // for Perm.OVERLAY through the shared requester.
    SettingRow(
        stringResource(R.string.join_full_screen_title),
        stringResource(R.string.join_full_screen_body, name),
        trailing = {
            if (fullScreen) StatusOn(stringResource(R.string.status_on))
            else RowButton(stringResource(R.string.action_allow), { request(Perm.OVERLAY) })
        },
    )
}
