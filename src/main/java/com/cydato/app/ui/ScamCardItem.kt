/*
 * Draws one scam card in Compose and handles the actions attached to it: opening source links,
 * reading the card aloud and sharing it. ScamCardItem builds a header that also works as the
 * expand and collapse toggle when a callback is given. Below it is an animated body, and some of
 * its sections appear only in full mode. Each text field goes through inLang for the chosen
 * language and curly for typography, and the "they say" line is unquoted first. The caller owns
 * the expansion state: it passes expanded in and reacts to onToggle. Sharing builds a plain-text
 * message up front and hands it to SharePicture as the fallback path.
 */
package com.cydato.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.cydato.app.R
import com.cydato.app.RukoLog
import com.cydato.app.Speaker
import com.cydato.engine.ScamCard
import com.cydato.engine.inLang
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// One ScamCard. full=false shows the name, what they say and the red flag, with an optional
// "another" button; full=true adds what they ask, what to do, the date, the sources and sharing.
@Composable
fun ScamCardItem(
    card: ScamCard,
    lang: String,
    full: Boolean,
    onMore: (() -> Unit)? = null,
    expanded: Boolean = true,
    onToggle: (() -> Unit)? = null,
) {
    // Read during composition so the click lambdas below (links, share, speech) can use it later,
    // when they run outside composition.
    val context = LocalContext.current
    val soft = colorResource(R.color.ink_soft)
    InfoBox(
        colorResource(R.color.surface),
        Modifier.border(1.dp, colorResource(R.color.line), cardShape),
    ) {
        // Header: the scam's name stays visible while the card is collapsed.
        // The whole header row is the toggle when onToggle is set.
        val label = stringResource(if (expanded) R.string.scam_hide else R.string.scam_show)
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .let { m ->
                        if (onToggle != null) {
                            // Role.Button and onClickLabel give accessibility services a spoken
                            // action, and the label switches between the hide and show strings as
                            // expanded changes.
                            m.clickable(onClickLabel = label, role = Role.Button, onClick = onToggle)
                        } else {
                            // Without onToggle the header is not clickable, so the caller alone
                            // decides through expanded whether the body shows.
                            m
                        }
                    },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left after the arrow icon, so a long
            // name wraps instead of pushing the icon off the row.
            Column(modifier = Modifier.weight(1f)) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One tag per channel code, in list order. An empty list leaves only the draft
                    // tag, or no tags at all.
                    card.channels.forEach { channel ->
                        Tag(channelLabel(channel), colorResource(R.color.paper), soft)
                    }
                    // Unapproved cards get a caution-coloured draft tag after the channel tags.
                    if (!card.isApproved) {
                        Tag(
                            text = stringResource(R.string.home_draft),
                            background = colorResource(R.color.caution_bg),
                            ink = colorResource(R.color.caution_ink),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text(curly(inLang(card.name, lang)), style = MaterialTheme.typography.titleLarge)
            }
            if (onToggle != null) {
                // contentDescription is null because the row's click label already describes the
                // action. The 180° rotation turns the down arrow to point up while the card is
                // expanded.
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.padding(start = 8.dp).size(32.dp).rotate(if (expanded) 180f else 0f),
                    tint = colorResource(R.color.teal_700),
                )
            }
        }

        // The body slides in and out below the header.
        AnimatedVisibility(visible = expanded) {
            Column {
                Spacer(Modifier.height(12.dp))
                // "They say" is drawn as a message bubble.
                Text(
                    stringResource(R.string.scam_they_say_label),
                    style = MaterialTheme.typography.labelMedium,
                    color = soft,
                )
                Spacer(Modifier.height(4.dp))
                // unquote runs before curly because curly removes the straight quotes that unquote
                // looks for. For example, "Send the code" loses its wrapping quotes, while a line
                // with two quoted words keeps them and gets curly ones. The small top-start corner
                // makes the shape look like a chat bubble.
                Text(
                    curly(unquote(inLang(card.theySay, lang))),
                    modifier =
                        Modifier.fillMaxWidth()
                            .background(
                                colorResource(R.color.paper),
                                shape =
                                    RoundedCornerShape(
                                        topStart = 4.dp,
                                        topEnd = 16.dp,
                                        bottomEnd = 16.dp,
                                        bottomStart = 16.dp,
                                    ),
                            )
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(12.dp))
                if (full) {
                    // card_they_ask is a format string that takes the curled "they ask" text as
                    // its argument.
                    Text(
                        stringResource(R.string.card_they_ask, curly(inLang(card.theyAsk, lang))),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(12.dp))
                }
                Section(
                    stringResource(R.string.scam_spot),
                    curly(inLang(card.redFlag, lang)),
                    colorResource(R.color.danger_bg),
                    colorResource(R.color.danger),
                )
                if (full) {
                    Spacer(Modifier.height(10.dp))
                    Section(
                        stringResource(R.string.scam_do),
                        curly(inLang(card.whatToDo, lang)),
                        colorResource(R.color.mint_100),
                        colorResource(R.color.teal_900),
                    )
                }
                if (full) {
                    Spacer(Modifier.height(12.dp))
                    // If the stored date does not parse, prettyDate returns null and the line is
                    // left out instead of failing.
                    prettyDate(card.added)?.let { date ->
                        Text(
                            stringResource(R.string.scam_added, date),
                            style = MaterialTheme.typography.bodyMedium,
                            color = soft,
                        )
                    }
                    // Each source becomes an underlined link with a minimum height of 40dp as its
                    // tap target. Clicks go through openLink, which swallows failures.
                    card.sources.forEach { source ->
                        Text(
                            stringResource(R.string.scam_source, source.name),
                            modifier =
                                Modifier.heightIn(min = 40.dp)
                                    .padding(vertical = 8.dp)
                                    .clickable { openLink(context, source.url) },
                            style = MaterialTheme.typography.bodyMedium,
                            color = colorResource(R.color.teal_700),
                            textDecoration = TextDecoration.Underline,
                        )
                    }
                    // Shares the scam as a card image, with a text-only fallback.
                    Spacer(Modifier.height(4.dp))
                    // The share button appears only in the full view.
                    OutlinedButton(
                        onClick = { shareToWhatsApp(context, card, lang) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        shape = buttonShape,
                        border = BorderStroke(2.dp, colorResource(R.color.teal_700)),
                    ) { Text(stringResource(R.string.scam_share)) }
                }
                Row(
                    // Read-aloud at the start, "another" at the end.
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Builds two strings from the same five fields, joined with ". ": one in the
                    // chosen language and one in "en". Both go to Speaker.speak.
                    TextButton(
                        onClick = {
                            val fields = listOf(card.name, card.theySay, card.theyAsk, card.redFlag, card.whatToDo)
                            Speaker.speak(
                                context,
                                fields.joinToString(". ") { inLang(it, lang) },
                                fields.joinToString(". ") { inLang(it, "en") },
                            )
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text(stringResource(R.string.home_listen)) }
                    // "Another" appears only in the short view and only when the caller supplies
                    // onMore, so a full card or a lone card never shows it.
                    if (!full && onMore != null) {
                        TextButton(
                            onClick = onMore,
                            modifier = Modifier.heightIn(min = 48.dp),
                        ) { Text(stringResource(R.string.home_another)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun Tag(text: String, background: androidx.compose.ui.graphics.Color, ink: androidx.compose.ui.graphics.Color) {
    // Small rounded label used for channels and the draft mark. The background comes before the
    // padding in the chain, so the padding sits inside the coloured shape.
    Text(
        text,
        modifier =
            Modifier.background(background, RoundedCornerShape(4.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelMedium,
        color = ink,
    )
}

@Composable
private fun Section(
    label: String,
    text: String,
    background: androidx.compose.ui.graphics.Color,
    labelColor: androidx.compose.ui.graphics.Color,
) {
    // Coloured panel with a small label above body text, used for the red flag and for what to do.
    // Each caller picks its own background and label colour.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .background(background, RoundedCornerShape(8.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = labelColor)
        Spacer(Modifier.height(2.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}

// Channel codes arrive as data; unknown codes fall back to the app/file label.
@Composable
private fun channelLabel(channel: String): String =
    stringResource(
        when (channel) {
            "whatsapp" -> R.string.channel_whatsapp
            "telegram" -> R.string.channel_telegram
            "social_media" -> R.string.channel_social_media
            "sms" -> R.string.channel_sms
            "call" -> R.string.channel_call
            "video_call" -> R.string.channel_video_call
            "website" -> R.string.channel_website
            else -> R.string.channel_app_file
        },
    )

// Strips one pair of wrapping straight quotes, but only when those two are the only quotes in the text.
private fun unquote(text: String): String {
    // Empty or one-character text, and text not both starting and ending with a straight quote,
    // comes back unchanged.
    if (text.length <= 1 || !text.startsWith('"') || !text.endsWith('"')) return text
    val quotes = text.count { it == '"' }
    // Exactly two quotes means the pair wraps the whole text, so both are dropped. For example,
    // "Pay now" in quotes becomes Pay now. Text such as a quoted "Pay" followed by a quoted "lose"
    // has four quotes and stays as it is, so curly can pair them later.
    return if (quotes == 2) text.substring(1, text.length - 1) else text
}

// Turns quoted spans into curly quotes and straight apostrophes into typographic ones.
private fun curly(text: String): String = text.replace(Regex("\"([^\"]*)\""), "“$1”").replace('\'', '’')

// Formats an ISO date as "d MMM yyyy"; null when it doesn't parse.
private fun prettyDate(iso: String): String? =
    runCatching {
        // LocalDate.parse accepts only ISO yyyy-MM-dd. The month abbreviation follows the device
        // locale, not lang, so the date can be in a different language from the card.
        LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault()))
    }.getOrNull()

private fun openLink(context: Context, url: String) {
    // runCatching discards any failure, such as no app handling the URL or the start being
    // refused, so a bad source link does nothing. FLAG_ACTIVITY_NEW_TASK is needed when the
    // context is not an Activity.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

// Shares the scam on WhatsApp as a generated card image, falling back to a text-only intent
// (WhatsApp, else the system chooser) when the image can't be made.
fun shareToWhatsApp(context: Context, card: ScamCard, lang: String) {
    // The shared text holds the name, what they say, what they ask, the red flag, what to do,
    // and the source names/URLs; the added date is left out.
    val sources = card.sources.joinToString(", ") { "${it.name} ${it.url}" }
    // The arguments follow the order of the format string's placeholders. Sources are joined as
    // "name url, name url", and with no sources that argument is an empty string.
    val text =
        context.getString(
            R.string.scam_share_text,
            inLang(card.name, lang),
            inLang(card.theySay, lang),
            inLang(card.theyAsk, lang),
            inLang(card.redFlag, lang),
            inLang(card.whatToDo, lang),
            sources,
        )
    // Only the card id is logged, not the shared text.
    RukoLog.log("SCAM_SHARE card=${card.id}")
    // The caption is shorter than the text fallback: it holds only the name and the sources.
    val caption = context.getString(R.string.scam_share_caption, inLang(card.name, lang), sources)
    // The image is passed as a lambda rather than built here, and the trailing lambda is the
    // text-only fallback. The "ruko-" prefix plus the card id gives each card its own name.
    SharePicture.shareOrText(context, "ruko-${card.id}", caption, { SharePicture.forCard(context, card, lang) }) {
        val send =
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // Sends a copy with the package set, so send itself stays unrestricted for the chooser
            // below.
            context.startActivity(Intent(send).setPackage("com.whatsapp"))
        } catch (_: ActivityNotFoundException) {
            // The chooser intent needs its own NEW_TASK flag, because the flag on send does not
            // carry over to the wrapper. The chooser has no title.
            context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
