/*
 * Shows a follow-up card asking whether a flagged event was a scam, then moves through one of
 * three views based on the answer. WasThisAScamCard takes its starting rule from
 * prefs.pendingFeedbackRule and keeps three remembered values: rule, saidYes and wrongRule. Their
 * combination selects the question view, the false-alarm view or the follow-up actions view.
 * answer() is the only way out of the question view, and it clears the pending rule in prefs. The
 * button handlers launch other apps through open() or through inviteFamily().
 */
package com.cydato.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cydato.app.Feedback
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.TestLog
import com.cydato.app.helper.FeedbackCount
import com.cydato.app.signals.Answers
import java.text.DateFormat
import java.util.Date

/** Returns whether the card was shown. */
@Composable
fun WasThisAScamCard(prefs: Prefs): Boolean {
    val context = LocalContext.current
    // The value is read from prefs only on the first composition. Because remember has no key, a
    // later change to pendingFeedbackRule does not reach this state while the card stays composed.
    var rule by remember { mutableStateOf(prefs.pendingFeedbackRule) }
    var saidYes by remember { mutableStateOf(false) }
    var wrongRule by remember { mutableStateOf<String?>(null) }

    // Handles one tap: it logs the answer, sends a count if sharing is on, applies the answer
    // through Answers, clears the rule in prefs and sets the flag for the next view. For example,
    // rule "R5" answered "no" sets wrongRule to "R5" and rule to null, which selects the
    // false-alarm view. A "not_sure" answer sets neither flag, so the next composition returns
    // false and the card disappears.
    fun answer(value: String) {
        TestLog.record(context, TestLog.Type.ANSWER, "rule=$rule answer=$value")
        if (prefs.shareAnswersOn) FeedbackCount.send(context, rule ?: "R?", value)
        Answers.apply(context, value)
        prefs.pendingFeedbackRule = null
        if (value == "yes") saidYes = true
        if (value == "no") wrongRule = rule ?: "R?"
        rule = null
    }

    // The card shows only while a rule is pending or a follow-up view is open. Otherwise it emits
    // nothing and reports false to the caller.
    if (rule == null && !saidYes && wrongRule == null) return false

    InfoBox(
        background = colorResource(R.color.surface),
        modifier = Modifier.border(1.dp, colorResource(R.color.line), cardShape),
    ) {
        // Answered "no": false alarm
        if (wrongRule != null) {
            Text(stringResource(R.string.feedback_no_body), style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(12.dp))
            // Passes the answered rule to Feedback.open, then clears wrongRule. All three states
            // are then empty, so the card closes.
            OutlinedButton(
                onClick = { Feedback.open(context, wrongRule); wrongRule = null },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                shape = buttonShape,
            ) { Text(stringResource(R.string.feedback_tell_us)) }

            // Back does not return to the question, because answer() already cleared rule. The
            // card closes instead.
            TextButton(
                onClick = { wrongRule = null },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.action_back)) }
        } else if (!saidYes) {
            // Date reads pendingFeedbackAt as epoch milliseconds, and the value is shown as a
            // short time in the default locale.
            val stamp = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(prefs.pendingFeedbackAt))
            Text(
                stringResource(R.string.feedback_question, stamp),
                style = MaterialTheme.typography.titleMedium,
            )
            if (prefs.shareAnswersOn) {
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.feedback_counts_note),
                    color = colorResource(R.color.ink_soft),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(12.dp))
            // IntrinsicSize.Min together with fillMaxHeight on each button makes all three buttons
            // as tall as the tallest one, so a wrapped label does not leave them uneven.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // answer() compares against these value strings, and only "yes" and "no" open a
                // follow-up view.
                listOf("yes" to R.string.feedback_yes, "no" to R.string.feedback_no, "not_sure" to R.string.feedback_not_sure)
                    .forEach { (value, label) ->
                        OutlinedButton(
                            onClick = { answer(value) },
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .heightIn(min = 52.dp),
                            shape = buttonShape,
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp),
                        ) { Text(stringResource(label)) }
                    }
            }
        } else {
            Text(stringResource(R.string.feedback_yes_body), style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(12.dp))
            // ACTION_DIAL fills in the number in the dialer without placing the call, so no call
            // permission is needed. The tap is logged after the launch attempt.
            Button(
                onClick = {
                    open(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:1930")))
                    TestLog.record(context, TestLog.Type.TAP, "feedback_call_1930")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                shape = buttonShape,
                colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.teal_700)),
            ) { Text(stringResource(R.string.feedback_call_1930)) }

            // The link opens in whichever app handles it. If no app can, open() ignores the
            // failure.
            TextButton(
                onClick = { open(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://cybercrime.gov.in"))) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.feedback_report)) }

            TextButton(
                onClick = {
                    inviteFamily(context)
                    TestLog.record(context, TestLog.Type.TAP, "protect_family")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.feedback_protect)) }

            // As with the false-alarm Back button, rule is already null, so clearing saidYes
            // closes the card.
            TextButton(
                onClick = { saidYes = false },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.action_back)) }
        }
    }
    // This spacing is emitted only when the card is shown, so the caller gets no gap when it is
    // hidden.
    Spacer(Modifier.height(24.dp))
    return true
}

/**
 * Shares the family-invite message with the invite link, as a picture or as text.
 * The text fallback goes to WhatsApp, or to the system chooser when that fails.
 */
fun inviteFamily(context: Context) {
    // The invite link string fills the format argument of the invite text.
    val text = context.getString(R.string.invite_text, context.getString(R.string.invite_url))
    // The first lambda builds the picture and the second sends plain text.
    // SharePicture.shareOrText decides which one runs.
    SharePicture.shareOrText(context, "ruko-invite", text, {
        SharePicture.invite(context)
    }, {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // No WhatsApp installed → startActivity throws; fall back to the chooser.
        try {
            // Intent(send) makes a copy, so setting the package here leaves the intent used by the
            // chooser unrestricted. NEW_TASK is added because context need not be an Activity.
            context.startActivity(Intent(send).setPackage("com.whatsapp").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // A null title makes the system use its default chooser title.
            context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    })
}

/** Starts the activity, ignoring any failure such as a missing handler app. */
private fun open(context: Context, intent: Intent) {
    // addFlags changes the caller's intent in place before starting it. runCatching discards any
    // exception, so a tap with no matching app does nothing.
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
