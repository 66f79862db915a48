/*
 * Shows a scam warning as a full-screen Compose view, added to the WindowManager as an application
 * overlay. When drawing over other apps is not allowed, it posts a high-importance notification
 * with the same headline and reason instead. At most one overlay is attached, because show closes
 * the previous one first and close clears the shared reference. Warning picks colours, advice and
 * buttons from the decision's flags and from WarningInfo, and headline() and reason() turn the
 * decision into words for both routes. Each button closes the overlay before it runs its
 * WarningInfo callback.
 */
package com.cydato.app.intervene

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.RukoLog
import com.cydato.app.helper.HelperAlerts
import com.cydato.app.links.LinkGuard
import com.cydato.app.notify
import com.cydato.app.ui.RukoTheme
import com.cydato.app.ui.buttonShape
import com.cydato.engine.Action
import com.cydato.engine.RuleId
import kotlinx.coroutines.delay

/**
 * The full-screen warning, drawn in a window over whatever app is open (the one a scammer asked
 * the person to open), with the decision's reason and the actions of [WarningInfo].
 */
object WarningOverlay {
    /**
     * The attached view and its owner, or null when no warning is up; only show and close read or
     * change it, and there is no locking.
     */
    private var shown: Pair<View, OverlayOwner>? = null

    /** Shows the warning; false when Android does not let Ruko draw over other apps. */
    fun show(context: Context, info: WarningInfo): Boolean {
        val wm = context.getSystemService(WindowManager::class.java)
        // Either a missing overlay permission or a missing WindowManager sends the warning down
        // the notification route; its fixed id 23 means a newer fallback replaces an older one
        // that is still showing.
        if (!Settings.canDrawOverlays(context) || wm == null) {
            // The warning still reaches the person, as a notification.
            notify(context, 23, "warnings", R.string.warning_channel,
                context.getString(headline(info)), reason(context, info),
                importance = android.app.NotificationManager.IMPORTANCE_HIGH)
            RukoLog.log("WARNING_OVERLAY_OFF")
            // False tells the caller the overlay did not appear, even though a notification may
            // have been posted.
            return false
        }
        // Removes any earlier warning first so that two never stack; does nothing when none is up.
        close(wm)
        val owner = OverlayOwner()
        val view = ComposeView(context).apply {
            // A ComposeView in a window that no activity owns finds no lifecycle or saved state
            // owner in its view tree, so both are set here before it is attached.
            setViewTreeLifecycleOwner(owner)
            setViewTreeSavedStateRegistryOwner(owner)
            setContent {
                // The close callback removes this window first, then tells the caller through
                // onClosed.
                RukoTheme { Warning(info) { close(wm); info.onClosed() } }
            }
        }
        // Opaque and full screen over any app; without FLAG_NOT_FOCUSABLE the window takes focus
        // and the touches itself.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.OPAQUE,
        )
        // addView can throw, for instance if the overlay permission was withdrawn right after the
        // check; then false is returned, shown stays null and the owner is never resumed.
        return runCatching { wm.addView(view, params) }.onSuccess {
            // Only after a successful attach is the lifecycle moved to RESUMED and the view
            // remembered.
            owner.resume()
            shown = view to owner
            RukoLog.log("WARNING_SHOWN rule=${info.decision.ruleId} held=${info.whileLocked}")
        }.isSuccess
    }

    private fun close(wm: WindowManager) {
        val (view, owner) = shown ?: return
        // Cleared before the view is removed, so a second close returns at once.
        shown = null
        RukoLog.log("WARNING_CLOSED")
        // Ends the owner's lifecycle before the view leaves the window.
        owner.destroy()
        // A failed removal, such as a view that is no longer attached, is ignored.
        runCatching { wm.removeView(view) }
    }

    /** The lifecycle and saved state a Compose view needs in a window that no activity owns. */
    private class OverlayOwner : SavedStateRegistryOwner {
        /**
         * Declared before saved, because the saved state controller reads this lifecycle when it
         * is created.
         */
        private val registry = LifecycleRegistry(this)
        /**
         * Restored at once with no bundle, while the lifecycle is still INITIALIZED as the
         * controller requires; there is never earlier state to bring back.
         */
        private val saved = SavedStateRegistryController.create(this).apply { performRestore(null) }
        override val lifecycle: Lifecycle get() = registry
        override val savedStateRegistry get() = saved.savedStateRegistry
        fun resume() { registry.currentState = Lifecycle.State.RESUMED }
        fun destroy() { registry.currentState = Lifecycle.State.DESTROYED }
    }
}

/**
 * Builds the overlay's content. Colour example: a message warning with CALM tone has calm true and
 * asking false, so it gets the teal_900 background, white text and a white main button with teal
 * text. A gentle question on a call gets the pale caution background, caution_ink text and an
 * ink-coloured main button with white text.
 */
@Composable
private fun Warning(info: WarningInfo, close: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val d = info.decision
    val message = info.aboutMessage
    val calm = info.calm
    val asking = info.asking
    val bg = colorResource(if (calm) R.color.teal_900 else if (asking) R.color.caution_bg else R.color.danger)
    val ink = if (asking) colorResource(R.color.caution_ink) else Color.White
    // The main button stands out from the background: ink-coloured on the pale one, white on the dark ones.
    val button = if (asking) ink to Color.White else Color.White to bg
    // Every action closes the warning, then runs its own callback, which may show the next one.
    fun then(action: () -> Unit): () -> Unit = { close(); action() }
    // Opens the dialer with the number filled in, without placing the call; on a phone with no
    // dialer nothing happens.
    fun dial(number: String) = runCatching {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    val headline = headline(info)
    val reason = reason(context, info)
    // Checked top down and the first match wins: an early question during an R2 call, for example,
    // counts as asking and so gets the gentle advice, not the R2 advice.
    val advice = when {
        message -> if (calm) R.string.warning_calm_advice else R.string.warning_message_advice
        asking -> R.string.warning_gentle_advice
        d.afterCall -> R.string.warning_after_advice
        d.ruleId == RuleId.R2 -> R.string.warning_advice_r2
        d.ruleId == RuleId.R3 -> R.string.warning_advice_r3
        d.ruleId == RuleId.R8 -> R.string.warning_advice_r8
        else -> R.string.warning_advice
    }

    Column(
        Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(24.dp),
    ) {
        if (d.reason == "test") Text(stringResource(R.string.warning_test_label), color = ink, style = MaterialTheme.typography.labelLarge)
        Image(painterResource(R.drawable.ic_ruko_mark_warning), null, Modifier.size(64.dp))
        Spacer(Modifier.height(16.dp))
        Text(stringResource(headline), color = ink, style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(12.dp))
        Text(reason, color = ink, style = MaterialTheme.typography.bodyLarge)
        info.message?.let { origin -> MessageBlock(info, origin, ink) }
        Spacer(Modifier.height(12.dp))
        Text(stringResource(advice), color = ink, style = MaterialTheme.typography.bodyLarge)
        // The safe word line appears only on warnings that are not about a message, and it reads
        // Prefs afresh on each composition.
        if (!message && Prefs(context).hasSafeWord) {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.warning_family_word), color = ink, style = MaterialTheme.typography.bodyLarge)
        }
        // The delivery status appears only when the decision alerts the helper and a helper name
        // is known.
        if (d.action == Action.WARN_AND_ALERT_HELPER && info.helperName != null) HelperStatus(info.helperName, ink)
        Spacer(Modifier.height(24.dp))

        // The first matching case decides the buttons, so an early decision shows only its own
        // buttons, whatever else is set.
        when {
            d.early -> {
                info.knownCallerHash?.let { hash -> Primary(stringResource(R.string.warning_gentle_known), button, then { info.onKnownCaller(hash) }) }
                Secondary(stringResource(R.string.warning_early_no), ink, then(info.onStranger))
            }
            d.afterAsk -> {
                Primary(stringResource(R.string.ask_after_yes), button, then(info.onAfterYes))
                Secondary(stringResource(if (d.ruleId == RuleId.R3) R.string.ask_after_no_code else R.string.ask_after_no_app),
                    ink, then(info.onAfterNo))
            }
            message -> {
                Primary(stringResource(if (calm) R.string.warning_calm_button else R.string.warning_got_it), button, close)
                info.onTrustSender?.let { Secondary(stringResource(R.string.warning_trust_bank), ink, then(it)) }
                Secondary(stringResource(R.string.warning_report_chakshu_message), ink, then { LinkGuard.open(context, CHAKSHU) })
                Secondary(stringResource(R.string.warning_lost_money_1930), ink, then { dial("1930") })
            }
            else -> {
                // Copied to a local val so that the null check below smart-casts it.
                val helperNumber = info.helperNumber
                // With both a helper name and a number, calling the helper is the main button when
                // the decision asks to alert them, and a plain button otherwise; if either is
                // missing there is no call button.
                if (d.action == Action.ASK_TO_ALERT_HELPER && info.helperName != null && helperNumber != null) {
                    Primary(stringResource(R.string.warning_call_helper_now, info.helperName), button, then { dial(helperNumber) })
                } else if (info.helperName != null && helperNumber != null) {
                    Secondary(stringResource(R.string.warning_call_helper, info.helperName), ink, then { dial(helperNumber) })
                }
                // After a call the person can say it was fine; otherwise they can mark the caller
                // as known, when a hash was passed in.
                if (d.afterCall) Secondary(stringResource(R.string.warning_call_was_fine), ink, then(info.onCallWasFine))
                else info.knownCallerHash?.let { hash -> Secondary(stringResource(R.string.warning_known_caller), ink, then { info.onKnownCaller(hash) }) }
                ContinueButton(ink, close)
                Secondary(stringResource(R.string.warning_call_1930), ink, then { dial("1930") })
                Secondary(stringResource(R.string.warning_report_chakshu_call), ink, then { LinkGuard.open(context, CHAKSHU) })
            }
        }
    }
}

/** Where the message came from, its first line (which the person may hide), and how many were held. */
@Composable
private fun MessageBlock(info: WarningInfo, origin: com.cydato.app.signals.MessageOrigin, ink: Color) {
    // Remembered for this composition only; hiding removes both the quote and the hide button.
    var hidden by remember { mutableStateOf(false) }
    Spacer(Modifier.height(12.dp))
    Text(
        stringResource(if (info.whileLocked) R.string.warning_message_from_locked else R.string.warning_message_from, origin.sender, origin.app),
        color = ink, style = MaterialTheme.typography.titleMedium,
    )
    if (!hidden) {
        Text(stringResource(R.string.warning_message_quote, origin.firstLine), color = ink, style = MaterialTheme.typography.bodyLarge)
        Secondary(stringResource(R.string.warning_message_hide), ink) { hidden = true }
    }
    if (info.earlier.isNotEmpty()) {
        Text(pluralStringResource(R.plurals.warning_message_more, info.earlier.size, info.earlier.size),
            color = ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Whether the helper has been told yet, as the alert travels. */
@Composable
private fun HelperStatus(name: String, ink: Color) {
    var delivery by remember { mutableStateOf(HelperAlerts.delivery) }
    // Keyed on Unit, so the listener is added once when the status appears and removed when it
    // leaves the composition.
    DisposableEffect(Unit) {
        val listener: (HelperAlerts.Delivery) -> Unit = { delivery = it }
        HelperAlerts.listen(listener)
        onDispose { HelperAlerts.stopListening(listener) }
    }
    val line = when (delivery) {
        HelperAlerts.Delivery.SENT -> R.string.warning_helper_told
        HelperAlerts.Delivery.NOT_REACHED -> R.string.warning_helper_not_reached
        else -> R.string.warning_helper_sending
    }
    Spacer(Modifier.height(8.dp))
    Text(stringResource(line, name), color = ink, style = MaterialTheme.typography.titleMedium)
}

/** Going on past a stop warning waits a few seconds, so the person pauses first. */
@Composable
private fun ContinueButton(ink: Color, onClick: () -> Unit) {
    var left by remember { mutableIntStateOf(CONTINUE_WAIT_S) }
    // Counts down once a second: with CONTINUE_WAIT_S at 5 the label reads 5, 4, 3, 2, 1, and the
    // button is enabled after about five seconds.
    LaunchedEffect(Unit) { while (left > 0) { delay(1_000); left-- } }
    TextButton(onClick = onClick, enabled = left == 0, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
        Text(
            if (left > 0) pluralStringResource(R.plurals.warning_continue_in, left, left)
            else stringResource(R.string.warning_continue),
            color = ink, style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun Primary(label: String, colors: Pair<Color, Color>, onClick: () -> Unit) {
    Button(
        onClick = onClick, shape = buttonShape,
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
        colors = ButtonDefaults.buttonColors(containerColor = colors.first, contentColor = colors.second),
    ) { Text(label, style = MaterialTheme.typography.labelLarge) }
}

@Composable
private fun Secondary(label: String, ink: Color, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
        Text(label, color = ink, style = MaterialTheme.typography.labelLarge)
    }
}

private const val CONTINUE_WAIT_S = 5
private const val CHAKSHU = "https://sancharsaathi.gov.in/sfc/"

/** A warning about a message (R6); it is calm when its tone is. */
private val WarningInfo.aboutMessage get() = decision.ruleId == RuleId.R6
/**
 * Calm only for a message warning whose tone is CALM.
 */
private val WarningInfo.calm get() = aboutMessage && tone == MessageTone.CALM
// A question (early in a call, or after one) is asked gently; everything else says stop.
private val WarningInfo.asking get() = !aboutMessage && decision.let { it.early || it.afterAsk || it.gentle }

/** The warning's headline; the notification that stands in for the overlay uses it too. */
private fun headline(info: WarningInfo): Int {
    val d = info.decision
    // Order matters: an afterAsk decision that is not about a message also counts as asking, so
    // afterAsk is checked first to get its own headline; a decision with no rule that gets this
    // far gets the minimal headline.
    return when {
        d.afterAsk -> R.string.warning_after_headline
        info.asking -> R.string.warning_gentle_headline
        info.aboutMessage -> if (info.calm) R.string.warning_calm_headline else R.string.warning_message_headline
        d.ruleId == RuleId.R2 -> R.string.warning_headline_r2
        d.ruleId == RuleId.R8 -> R.string.warning_headline_r8
        d.ruleId == null -> R.string.warning_minimal_headline
        else -> R.string.warning_headline
    }
}

/** The decision's reason in the person's words rather than the engine's. */
private fun reason(context: Context, info: WarningInfo): String {
    val d = info.decision
    // Early is checked first, so an early decision always gets the early reason, whatever its
    // rule.
    return when {
        d.early -> context.getString(R.string.reason_r1_early)
        // For an R3 question after the call, a hidden code wins over a known source; with neither,
        // the generic code question is used.
        d.afterAsk && d.ruleId == RuleId.R3 -> when {
            info.askCodeHidden -> context.getString(R.string.ask_after_code_hidden)
            info.askCodeFrom != null -> context.getString(R.string.ask_after_code_from, info.askCodeFrom)
            else -> context.getString(R.string.ask_after_code)
        }
        // Any other question after the call names the app when askAppName is set.
        d.afterAsk -> info.askAppName?.let { context.getString(R.string.ask_after_app, it) }
            ?: context.getString(R.string.ask_after_app_unknown)
        else -> when (d.ruleId) {
            // Rules not listed here, and a null rule, fall through to the engine's reason string
            // unchanged.
            RuleId.R1 -> context.getString(R.string.reason_r1)
            RuleId.R2 -> context.getString(R.string.reason_r2)
            RuleId.R3 -> context.getString(R.string.reason_r3)
            RuleId.R4 -> context.getString(R.string.reason_r4)
            RuleId.R6 -> context.getString(R.string.reason_r6)
            RuleId.R8 -> context.getString(R.string.reason_r8)
            else -> d.reason
        }
    }
}
