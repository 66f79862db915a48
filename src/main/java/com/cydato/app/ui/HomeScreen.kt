/*
 * Builds the Home screen from four inputs: the protection state (or the caller's override), the
 * preferences, the scam feed's version and the week's counters. These are laid out inside
 * RukoScreen as a header line, several sections and a lost-phone card. On first composition a
 * LaunchedEffect starts the watch service once setup is done, schedules four background workers,
 * refreshes the feed and runs the version check, wrapping each schedule, the refresh and the check
 * in runCatching. Navigation is left to the caller's lambdas; the screen itself only writes the
 * tip flag to Prefs and opens the dialer.
 */
package com.cydato.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydato.app.Health
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.UpdateCheck
import com.cydato.app.WeekStats

/**
 * onFix is wired only to RukoScreen's primary action, whose label is shown only while protection
 * is off. onCheck, onScams, onFinishSetup and onConnectHelper pass unchanged into
 * HomeScamsSection.
 */
@Composable
fun HomeScreen(
    onCheck: () -> Unit,
    onSettings: () -> Unit,
    onFix: () -> Unit,
    onScams: () -> Unit,
    onConnectHelper: () -> Unit = {},
    /** Resumes setup. */
    onFinishSetup: () -> Unit = {},
    /** Overrides the protection state; null reads Health.protectionOn. */
    protectionOverride: Boolean? = null,
) {
    val context = LocalContext.current
    // remember without keys keeps the same Prefs instance for as long as HomeScreen stays in the
    // composition.
    val prefs = remember { Prefs(context) }

    // Ticker so the week stats are recomputed while the screen is shown.
    val tick = rememberTicker()
    // Read again on every recomposition, and every on-dependent branch below follows it. Example:
    // an override of false gives the off layout even when Health.protectionOn would return true,
    // and Health is then not consulted at all.
    val on = protectionOverride ?: Health.protectionOn(context)

    // Number of visible scam cards, recomputed whenever the feed changes.
    val feedVersion by com.cydato.app.FeedRepo.version.collectAsState()
    // Keyed on feedVersion, so CardsRepo.visible is read again only when FeedRepo.version emits a
    // new value. For example, three visible cards give scamCount 3 until the next emission.
    val scamCount = remember(feedVersion) { com.cydato.app.CardsRepo.visible(context).size }

    // Keyed on Unit, so this runs once when HomeScreen enters the composition and is cancelled
    // when it leaves. Protection turning on later does not rerun it.
    LaunchedEffect(Unit) {
        // Start the watch service if setup is done.
        if (prefs.setupDone) com.cydato.app.WatchService.start(context)
        // Schedule the background workers; failures are ignored.
        runCatching { com.cydato.app.ScamOfTheWeekWorker.schedule(context) }
        runCatching { com.cydato.app.FeedWorker.schedule(context) }
        runCatching { com.cydato.app.helper.HeartbeatWorker.schedule(context) }
        runCatching { com.cydato.app.SafeWordReminderWorker.schedule(context) }
        // Best-effort refresh of the shared feed, skipped under Robolectric.
        if (android.os.Build.FINGERPRINT != "robolectric")
            // The refresh and the version check run one after another in this effect's coroutine,
            // so the check starts only after refreshIfDue returns or fails.
            runCatching { com.cydato.app.FeedRepo.refreshIfDue(context) }
        // The two FINGERPRINT tests split one condition: under Robolectric neither the refresh nor
        // the version check runs, and elsewhere both run.
        if (android.os.Build.FINGERPRINT == "robolectric") return@LaunchedEffect
        // Newer-version check, skipped under Robolectric.
        runCatching { UpdateCheck.check() }
    }

    // Set by the version check in the LaunchedEffect above.
    val newerVersion by UpdateCheck.newer.collectAsState()

    // Title and tone switch together: on=false gives home_protection_off with HeaderTone.CAUTION,
    // and on=true gives home_protection_on with TEAL.
    val title = stringResource(
        if (on) R.string.home_protection_on else R.string.home_protection_off
    )
    val tone = if (on) HeaderTone.TEAL else HeaderTone.CAUTION
    // primaryLabel is null while protection is on, yet onPrimary is always passed. links holds a
    // single settings entry.
    RukoScreen(
        title,
        tone = tone,
        primaryLabel = if (!on) stringResource(R.string.home_fix_primary) else null,
        onPrimary = onFix,
        links = listOf(stringResource(R.string.home_settings) to onSettings),
        header = {
            Spacer(Modifier.height(8.dp))
            Text(
                if (prefs.hasHelper)
                    stringResource(R.string.home_helper, prefs.helperName ?: "")
                else stringResource(R.string.home_no_helper),
                color = colorResource(if (on) R.color.mint_100 else R.color.caution_ink),
                style = MaterialTheme.typography.bodyLarge,
            )
        },
    ) {
        // What is missing while protection is off.
        if (!on) {
            // Called on every recomposition while protection is off, at Level.BASIC, and the
            // result goes straight to HomeOffList.
            val missing = Health.missing(context, com.cydato.app.Level.BASIC)
            SettingsSection(stringResource(R.string.home_off_list_title)) {
                HomeOffList(missing)
            }
        }
        // Shown only once UpdateCheck.newer holds a non-null value. Under Robolectric the check
        // never runs here, so the section depends on whatever value the flow already holds.
        if (newerVersion != null) {
            SettingsSection(null) { HomeNewerVersion(context) }
        }
        // The first-check tip is never shown together with the feedback card.
        val feedbackShowing = WasThisAScamCard(prefs)
        // The tip needs both conditions: protection on and no feedback card. With protection on
        // and the feedback card showing, only the feedback card appears.
        if (on && !feedbackShowing) CheckTip(prefs)
        SettingsSection(null) {
            HomeScamsSection(scamCount, onScams, onCheck, prefs, onFinishSetup, onConnectHelper)
        }
        if (on) {
            // Keyed on tick, so WeekStats.get is re-read when the ticker changes, not on every
            // recomposition. While protection is off the block is skipped and nothing is read.
            val week = remember(tick) { WeekStats.get(context) }
            Spacer(Modifier.height(24.dp))
            Text(
                stringResource(R.string.home_week_title),
                color = colorResource(R.color.ink),
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(12.dp))
            // IntrinsicSize.Min with fillMaxHeight gives the three tiles the
            // height of the tallest one.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile has weight 1f, so the three share the width equally after two 8dp
                // gaps. A 360dp row gives each tile (360 − 16) / 3 ≈ 114.7dp.
                WeekTile(
                    week.unknownCalls,
                    stringResource(R.string.home_week_calls),
                    Modifier.weight(1f).fillMaxHeight(),
                )
                WeekTile(
                    week.links,
                    stringResource(R.string.home_week_links),
                    Modifier.weight(1f).fillMaxHeight(),
                )
                WeekTile(
                    week.warnings,
                    stringResource(R.string.home_week_warnings),
                    Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }
        // The lost-phone card sits outside the on/off branches, so it is shown in both states.
        Spacer(Modifier.height(24.dp))
        // Lost/stolen phone card; tapping it opens the dialer with 1930.
        Row(
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.caution_bg), cardShape)
                .clickable(
                    role = Role.Button,
                    onClick = {
                        runCatching {
                            // ACTION_DIAL only fills in the number in the dialer and does not
                            // place the call. FLAG_ACTIVITY_NEW_TASK lets the start work from a
                            // context that is not an Activity. A failed start is swallowed by
                            // runCatching, and TestLog.record runs either way.
                            context.startActivity(
                                android.content.Intent(
                                    android.content.Intent.ACTION_DIAL,
                                    android.net.Uri.parse("tel:1930"),
                                ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                        com.cydato.app.TestLog.record(context, com.cydato.app.TestLog.Type.TAP, "home_call_1930")
                    },
                )
                .heightIn(min = 56.dp)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the texts the width left after the 12dp spacer and the 32dp icon,
            // so long text wraps instead of pushing the icon off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.home_lost_title),
                    color = colorResource(R.color.caution_ink),
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.home_lost_body),
                    color = colorResource(R.color.ink),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Unlike HomeOption's icons, this one has a contentDescription, so accessibility
            // services announce it.
            Icon(
                Icons.Filled.Call,
                contentDescription = stringResource(R.string.feedback_call_1930),
                modifier = Modifier.size(32.dp),
                tint = colorResource(R.color.caution_ink),
            )
        }
    }
}

/**
 * First-check tip on the Home screen. Hidden once dismissed; the dismissal is
 * stored in Prefs.
 */
@Composable
private fun CheckTip(prefs: Prefs) {
    // Seeded once from prefs.checkTipSeen. The dismiss click sets both the stored flag and this
    // state, so the tip hides at once and stays hidden in later compositions.
    var seen by remember { mutableStateOf(prefs.checkTipSeen) }
    // Returning here also skips the trailing 24dp spacer, so a dismissed tip leaves no gap.
    if (seen) return

    InfoBox(colorResource(R.color.mint_100)) {
        Text(
            stringResource(R.string.home_tip_title),
            color = colorResource(R.color.ink),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(R.string.home_tip_body),
            color = colorResource(R.color.ink),
            style = MaterialTheme.typography.bodyLarge,
        )
        // The 48dp minimum height keeps the dismiss button a full touch target even though it
        // shows only a short label.
        TextButton(
            onClick = { prefs.checkTipSeen = true; seen = true },
            modifier = Modifier
                .align(Alignment.End)
                .heightIn(min = 48.dp),
        ) { TipDismissLabel() }
    }
    Spacer(Modifier.height(24.dp))
}

/** Tappable row with an icon, a title, a body line and a chevron. */
@Composable
internal fun HomeOption(
    title: String,
    body: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded area is part of the tap target. The row is at
    // least 88dp tall.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 88.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons pass a null contentDescription, so accessibility services read only the title
        // and body texts.
        Icon(icon, null, Modifier.size(28.dp), tint = colorResource(R.color.teal_700))
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = colorResource(R.color.ink),
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            Spacer(Modifier.height(2.dp))
            Text(
                body,
                color = colorResource(R.color.ink_soft),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The AutoMirrored chevron flips in right-to-left layouts, so it always points to the
        // row's end.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            Modifier.size(28.dp),
            tint = colorResource(R.color.teal_700),
        )
    }
}

/** One counter tile of the week's stats: the number above its label. */
@Composable
private fun WeekTile(
    value: Int,
    label: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so the weight and fillMaxHeight set in HomeScreen size
    // the tile before background and border are drawn. The border therefore covers the stretched
    // height.
    Column(
        modifier
            .background(colorResource(R.color.surface), cardShape)
            .border(1.dp, colorResource(R.color.line), cardShape)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The count is shown unformatted: 1200 appears as "1200".
        Text(
            value.toString(),
            color = colorResource(R.color.teal_700),
            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
        )
        Text(
            label,
            color = colorResource(R.color.ink_soft),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** The label of the tip's dismiss button. */
@Composable
private fun TipDismissLabel() {
    Text(stringResource(R.string.home_tip_done), style = MaterialTheme.typography.labelLarge)
}
