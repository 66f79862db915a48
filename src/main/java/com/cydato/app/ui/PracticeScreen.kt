/*
 * Runs a practice quiz: practiceRound draws a balanced, shuffled set of PracticeItem values from
 * the feed, and PracticeScreen steps through that set one item at a time. The screen keeps four
 * remembered values: the round, the current index, the chosen answer and the score. An answer
 * button sets the answer and the score together, and the primary action moves the index on and
 * clears the answer. PracticeMessage draws the item itself, and PracticeAnswerResult draws the
 * verdict once an answer exists. When the index passes the end, a score screen replaces the quiz
 * and can build a fresh round.
 */
package com.cydato.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cydato.app.FeedRepo
import com.cydato.app.R
import com.cydato.engine.PracticeItem
import kotlin.random.Random

/**
 * Caps each side, so a round holds at most 2 * 4 = 8 items, and fewer when the feed is short of
 * one kind.
 */
private const val PER_SIDE = 4

/**
 * One round of practice: up to [PER_SIDE] scams and [PER_SIDE] real messages, shuffled.
 *
 * If the round holds no trap item but the feed has one, a random trap takes the first place
 * on its own side (scam or real), as long as that side is not empty.
 */
fun practiceRound(items: List<PracticeItem>, random: Random = Random.Default): List<PracticeItem> {
    // Shuffling before take picks a random subset rather than the first four in feed order; the
    // list is mutable so a trap can be written into it in place.
    val scams = items.filter { it.isScam }.shuffled(random).take(PER_SIDE).toMutableList()
    val real = items.filter { !it.isScam }.shuffled(random).take(PER_SIDE).toMutableList()
    // Only the drawn items are checked, so a feed with traps can still yield a round without one;
    // since none of the drawn items is a trap, the trap picked next cannot already be in the
    // round.
    if ((scams + real).none { it.trap != null }) {
        items.filter { it.trap != null }.randomOrNull(random)?.let { trap ->
            // A trap replaces the first item on the side it belongs to.
            val side = if (trap.isScam) scams else real
            // Overwriting index 0 keeps the side at its size, so the four-and-four balance is
            // unchanged.
            if (side.isNotEmpty()) side[0] = trap
        }
    }
    // The final shuffle interleaves the two sides, so the trap's slot and the scam-then-real order
    // are not visible.
    return (scams + real).shuffled(random)
}

/**
 * Practice mode: a round of sample messages to sort into scam or real, with a score at the end.
 */
@Composable
fun PracticeScreen(onBack: () -> Unit, random: Random = Random.Default) {
    val context = LocalContext.current
    // remember keeps the round across recompositions, so the feed is read only on first
    // composition and when the round is restarted, and the same Random drives both draws.
    var round by remember { mutableStateOf<List<PracticeItem>>(practiceRound(FeedRepo.practice(context), random)) }
    var at by remember { mutableIntStateOf(0) }
    var answer by remember { mutableStateOf<Boolean?>(null) } // the answer chosen for this item
    var score by remember { mutableIntStateOf(0) }

    // An empty round makes this true at once and shows a score of 0 out of 0.
    val done = at >= round.size
    if (done) {
        // Restarting resets all four values together, because a leftover answer would show a
        // verdict on the first new item.
        RukoScreen(
            title = stringResource(R.string.practice_score, score, round.size),
            body = stringResource(R.string.practice_result_lead),
            primaryLabel = stringResource(R.string.practice_again),
            onPrimary = {
                round = practiceRound(FeedRepo.practice(context), random)
                at = 0; answer = null; score = 0
            },
            links = listOf(stringResource(R.string.action_back) to onBack),
            onBack = onBack,
        ) {}
        // Returning here keeps round[at] below from ever being read past the end.
        return
    }

    val item = round[at]
    // This only picks the button label; the same onPrimary step then makes done true.
    val lastItem = at == round.size - 1
    // Progress is the one-based position over the size, for example the third of 8 items gives (2
    // + 1f) / 8 = 0.375; the float keeps integer division from giving 0.
    RukoScreen(
        title = stringResource(R.string.practice_title),
        stepLabel = stringResource(R.string.practice_progress, at + 1, round.size),
        progress = (at + 1f) / round.size,
        // the next step is offered only once the item is answered
        primaryLabel = if (answer == null) null
        else stringResource(if (lastItem) R.string.practice_see_score else R.string.practice_next),
        onPrimary = { at += 1; answer = null },
        onBack = onBack,
    ) {
        PracticeMessage(item)
        Spacer(Modifier.height(20.dp))
        // Copying the delegated state into a local lets the else branch use it as a plain Boolean.
        val chosen = answer
        if (chosen == null) {
            Text(stringResource(R.string.practice_question), color = colorResource(R.color.ink),
                style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            // Both buttons share the row's height, with a floor of 64dp.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The real button comes first, so it sits on the left. Tapping either button sets
                // answer, which removes both buttons on the next composition, so the score can
                // rise at most once per item.
                listOf(false to R.string.practice_real, true to R.string.practice_scam).forEach { (isScam, label) ->
                    OutlinedButton(
                        onClick = { answer = isScam; if (isScam == item.isScam) score++ },
                        modifier = Modifier.weight(1f).fillMaxHeight().heightIn(min = 64.dp), shape = buttonShape,
                    ) { Text(stringResource(label)) }
                }
            }
        } else {
            val correct = chosen == item.isScam
            // The box colour follows what the item really is, not whether the answer was right.
            InfoBox(colorResource(if (item.isScam) R.color.caution_bg else R.color.mint_100)) {
                PracticeAnswerResult(correct, item)
            }
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.practice_note), color = colorResource(R.color.ink_soft),
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun PracticeMessage(item: PracticeItem) {
    // Any channel other than the three listed, sms included, gets the SMS label.
    val channelRes = when (item.channel) {
        "call" -> R.string.practice_channel_call
        "whatsapp" -> R.string.practice_channel_whatsapp
        "situation" -> R.string.practice_channel_situation
        else -> R.string.practice_channel_sms
    }
    InfoBox(colorResource(R.color.surface), modifier = Modifier.border(1.dp, colorResource(R.color.line), cardShape)) {
        Text(stringResource(channelRes), color = colorResource(R.color.teal_700),
            style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(4.dp))
        Text(item.sender, color = colorResource(R.color.ink), style = MaterialTheme.typography.titleMedium)
        // Sender note and context appear only when present, and only the context gets its own gap
        // above it.
        item.senderNote?.let {
            Text(it, color = colorResource(R.color.ink_soft), style = MaterialTheme.typography.bodyMedium)
        }
        item.context?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = colorResource(R.color.ink_soft), style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(12.dp))
        Text(item.text, color = colorResource(R.color.ink), style = MaterialTheme.typography.bodyLarge)
    }
}

/** Whether the answer was right, what the item really is and the clue that gives it away. */
@Composable
private fun ColumnScope.PracticeAnswerResult(correct: Boolean, item: PracticeItem) {
    // Correctness sets both the wording and the colour of the headline.
    Text(stringResource(if (correct) R.string.practice_right else R.string.practice_wrong),
        color = colorResource(if (correct) R.color.teal_700 else R.color.danger),
        style = MaterialTheme.typography.titleLarge)
    Text(stringResource(if (item.isScam) R.string.practice_is_scam else R.string.practice_is_real),
        color = colorResource(R.color.ink), style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    Text(item.clue, color = colorResource(R.color.ink), style = MaterialTheme.typography.bodyLarge)
    // The reporter line appears only for items that carry a source, and it shows that source's
    // name.
    item.source?.let {
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.practice_reported_by, it.name), color = colorResource(R.color.ink_soft),
            style = MaterialTheme.typography.bodyMedium)
    }
    // The extra note appears only for items with rukoMayMiss set.
    if (item.rukoMayMiss) {
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.practice_may_miss), color = colorResource(R.color.ink_soft),
            style = MaterialTheme.typography.bodyMedium)
    }
    // A scam taken for a real message is the moment to repeat the three habits.
    if (!correct && item.isScam) {
        Spacer(Modifier.height(8.dp))
        // The three habit strings are drawn as bulleted lines in a fixed order.
        listOf(R.string.practice_habit_1, R.string.practice_habit_2, R.string.practice_habit_3).forEach {
            Text("• " + stringResource(it), color = colorResource(R.color.ink), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
