/*
 * Lets the user type or paste a message, or pick a screenshot whose text is read out, then grades
 * it and shows a green, amber or red result. Both entry points, the primary button and readImage,
 * run the same two steps: MessageChecker sets verdict, and checkLinks sets link to the worst link
 * LinkGuard can grade. All results live in remembered Compose state, and every edit clears them. A
 * late online link answer is posted back to the main thread and kept only while that link is still
 * shown. A red result can also show the matching scam card.
 */
package com.cydato.app.ui

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cydato.app.CardsRepo
import com.cydato.app.FeedRepo
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.RukoLog
import com.cydato.app.ScreenshotText
import com.cydato.app.links.LinkGuard
import com.cydato.app.signals.Answers
import com.cydato.engine.LinkLevel
import com.cydato.engine.LinkReader
import com.cydato.engine.LinkVerdict
import com.cydato.engine.MessageChecker
import com.cydato.engine.MessageVerdict
import com.cydato.engine.OcrText
import com.cydato.engine.RiskyReason

/**
 * Check a message, typed in or read from a screenshot.
 */
@Composable
fun CheckMessageScreen(initialText: String?, onBack: () -> Unit, initialImage: Uri? = null) {
    val ctx = LocalContext.current
    // The checker is rebuilt whenever the feed's version changes.
    val feedVersion by FeedRepo.version.collectAsState()
    // Keyed on feedVersion, so a new feed builds a new checker with fresh detection data and
    // answer marks. A verdict already on screen keeps the old checker's result until the next
    // check.
    val checker = remember(feedVersion) {
        MessageChecker(
            detection = FeedRepo.detection(ctx),
            answers = Answers.marks(ctx)
        )
    }
    // Only the text is saveable. After a configuration change the text comes back but the verdict
    // and flags reset, so the user has to check again.
    var text by rememberSaveable { mutableStateOf(initialText ?: "") }
    var verdict by remember { mutableStateOf<MessageVerdict?>(null) }
    // Set only when check is pressed on blank text. An edit, a new screenshot or a later check
    // clears it.
    var empty by remember { mutableStateOf(false) }
    val lang = CardsRepo.lang(ctx)
    var reading by remember { mutableStateOf(false) }
    var cardOpen by remember { mutableStateOf(false) }
    var unreadable by remember { mutableStateOf(false) }
    // The worst-graded link found in the text.
    var link by remember { mutableStateOf<LinkVerdict?>(null) }

    // Keeps only links that LinkGuard grades and takes the highest by the natural order of level.
    // If there are no links or none is graded, link becomes null and no online check or log
    // follows.
    fun checkLinks(t: String) {
        val strongest = LinkReader.findAll(t)
            .mapNotNull { LinkGuard.check(ctx, it.raw) }
            .maxByOrNull { it.level }
        link = strongest
        // A late online answer replaces the verdict only while that
        // verdict is still the one shown.
        if (strongest != null && LinkGuard.canCheckOnline(ctx, strongest)) {
            LinkGuard.checkOnline(ctx, strongest) { v ->
                Handler(Looper.getMainLooper()).post {
                    // This is an identity check. If the user edits or checks again first, link has
                    // been nulled or replaced, so the stale answer is dropped.
                    if (link === strongest) link = v
                }
            }
        }
        if (strongest != null) {
            RukoLog.log("CHECK_LINK level=${strongest.level} sign=${strongest.sign}")
        }
    }

    // Reads the screenshot's text into the field and checks it.
    fun readImage(uri: Uri) {
        reading = true
        unreadable = false
        empty = false
        verdict = null
        // The callback always clears reading first. A null or blank result sets unreadable and
        // leaves the typed text as it was. Otherwise the cleaned text overwrites the field and is
        // checked.
        ScreenshotText.read(ctx, uri) { found ->
            reading = false
            if (found.isNullOrBlank()) unreadable = true else {
                text = OcrText.clean(found)
                // The checker is called with an empty first argument here, as it is from the
                // button.
                verdict = checker.check("", text)
                checkLinks(text)
                RukoLog.log("CHECK_SCREENSHOT risky=${verdict?.risky}")
            }
        }
    }
    // A cancelled pick returns a null uri, so nothing happens.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) readImage(uri) }

    // An image handed in at start is read right away.
    LaunchedEffect(initialImage) {
        // Keyed on initialImage, the effect runs again only when a different image is passed, not
        // on every recomposition.
        if (initialImage != null) readImage(initialImage)
    }

    // The body switches to the online wording when any one of the three Prefs toggles is on. Prefs
    // is constructed on each recomposition.
    RukoScreen(
        title = stringResource(R.string.check_title),
        body = stringResource(
            if (Prefs(ctx).let { it.webRiskOn || it.domainAgeOn || it.shortLinkLookupOn })
                R.string.check_body_online
            else R.string.check_body
        ),
        primaryLabel = stringResource(
            if (verdict == null) R.string.check_button else R.string.check_another
        ),
        onPrimary = {
            if (verdict != null) {
                // A non-null verdict means the last check was not empty, so empty is already
                // false. The card is collapsed so the next match starts closed.
                text = ""; verdict = null; cardOpen = false; link = null
            } else {
                // Text that is only whitespace counts as empty. The checker is not run, and any
                // old link is cleared.
                empty = text.isBlank()
                verdict = if (empty) null
                          else checker.check("", text)
                if (empty) link = null else checkLinks(text)
                if (!empty) RukoLog.log("CHECK_MESSAGE risky=${verdict?.risky}")
            }
        },
        links = listOf(
            stringResource(R.string.check_screenshot) to {
                picker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            }
        ),
        onBack = onBack
    ) {
        // Any edit drops verdict and link, so a result never describes text other than what is in
        // the field. The button also goes back to check.
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it; verdict = null; empty = false; link = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.check_hint)) },
            minLines = 4
        )
        Spacer(Modifier.height(16.dp))
        if (empty) {
            Text(
                stringResource(R.string.check_empty),
                style = MaterialTheme.typography.bodyLarge
            )
        }
        if (reading) {
            Text(
                stringResource(R.string.check_reading),
                style = MaterialTheme.typography.bodyLarge
            )
        }
        if (unreadable) {
            Text(
                stringResource(R.string.check_unreadable),
                style = MaterialTheme.typography.bodyLarge
            )
        }
        // This local copy lets the delegated verdict be smart-cast below.
        val result = verdict
        // A link only counts once there is a result and it has a grade.
        val shownLink = link?.takeIf { result != null && it.level != LinkLevel.NONE }
        if (result != null) {
            // Example: risky is null and the link is AMBER gives isRed false, but shownLink is
            // non-null, so the amber box with the link headline is shown.
            val isRed = result.risky != null || shownLink?.level == LinkLevel.RED
            // Decides whether the box explains the link rather than the checker's reason. It is
            // true when the link is red, when the checker found nothing, or when the checker's
            // reason is LINK. Example: risky PHRASE with an AMBER link gives false, so the phrase
            // reason is shown.
            val linkRed = shownLink != null && (shownLink.level == LinkLevel.RED
                || result.risky == null || result.risky == RiskyReason.LINK)
            // Green is shown only when the checker found no reason and there is no graded link.
            if (!isRed && shownLink == null) {
                InfoBox(colorResource(R.color.mint_100)) {
                    Text(
                        stringResource(R.string.check_safe),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            } else {
                InfoBox(
                    colorResource(if (isRed) R.color.danger_bg else R.color.caution_bg)
                ) {
                    Text(
                        stringResource(
                            if (isRed) R.string.check_risky else R.string.link_amber_headline
                        ),
                        color = colorResource(
                            if (isRed) R.color.danger else R.color.caution_ink
                        ),
                        style = MaterialTheme.typography.titleLarge
                    )
                    Spacer(Modifier.height(4.dp))
                    if (linkRed && shownLink != null) {
                        Text(
                            stringResource(R.string.link_opens),
                            style = MaterialTheme.typography.bodyLarge
                        )
                        Text(
                            shownLink.site,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Spacer(Modifier.height(4.dp))
                        val brand = shownLink.brand
                        val built = if (brand != null)
                            // When a brand is set, the reason string takes it as a format
                            // argument.
                            stringResource(LinkGuard.reason(shownLink.sign), brand)
                        else
                            stringResource(LinkGuard.reason(shownLink.sign))
                        Text(built, style = MaterialTheme.typography.bodyLarge)
                    } else {
                        // In this branch risky is non-null in every case, so the LINK fallback
                        // only satisfies the type.
                        Text(
                            stringResource(reasonText(result.risky ?: RiskyReason.LINK)),
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            }
            // The checker's card takes precedence over the link's card. A card is shown only for
            // red results, never for amber.
            val card = CardsRepo.byId(ctx, result.cardId ?: shownLink?.cardId)
            if (isRed && card != null) {
                Spacer(Modifier.height(20.dp))
                Text(
                    stringResource(R.string.check_matches),
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(8.dp))
                // Expansion follows cardOpen, which survives recomposition but resets on check
                // another.
                ScamCardItem(
                    card,
                    lang,
                    true,
                    expanded = cardOpen,
                    onToggle = {
                        cardOpen = !cardOpen
                    }
                )
            }
        }
    }
}

/**
 * Maps each checker reason to the string resource that explains it in the red box.
 */
private fun reasonText(reason: RiskyReason): Int = when (reason) {
    RiskyReason.APK -> R.string.check_reason_apk
    RiskyReason.LINK -> R.string.check_reason_link
    RiskyReason.FAKE_BANK_SENDER -> R.string.check_reason_bank
    RiskyReason.PHRASE -> R.string.check_reason_phrase
}
