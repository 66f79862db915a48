/*
 * Builds a hidden diagnostics screen in Compose that shows permission states, starts protection,
 * offers tester tools and lists recent log lines. The value from rememberTicker is read inside the
 * tick.let blocks, so the permission checks, the test-log counts and the log lines are read again
 * when the ticker's value changes. A separate cleared counter forces the counts to be read again
 * right after the test log is cleared. Silent mode lives both in local state and in Prefs. The
 * primary button shows a sample warning, and if the overlay cannot be shown it falls back to a
 * toast and an overlay permission request.
 */
package com.cydato.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydato.app.Health
import com.cydato.app.Level
import com.cydato.app.Perm
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.RukoLog
import com.cydato.app.TestLog
import com.cydato.app.WatchService
import com.cydato.app.intervene.WarningInfo
import com.cydato.app.intervene.WarningOverlay
import com.cydato.engine.Action
import com.cydato.engine.Decision
import com.cydato.engine.RuleId

/**
 * Hidden "Setup check" screen: the state of every shipped permission, a
 * button to start protection, the tester tools and the latest log lines.
 */
@Composable
fun SetupCheckScreen(onBack: () -> Unit) {
    // The context from LocalContext feeds Prefs, the Health checks, TestLog, WatchService and the
    // toast.
    val ctx = LocalContext.current
    val tick = rememberTicker()
    val request = rememberPermissionRequester()
    // Prefs is remembered, so one instance serves both reading and writing silent mode for as long
    // as the screen stays composed.
    val prefs = remember { Prefs(ctx) }
    // Silent mode is taken from prefs only once. Later writes go to both this state and prefs, so
    // the Switch redraws at once and the value persists.
    var silentMode by remember { mutableStateOf(prefs.silentMode) }
    // Bumped after clearing the test log so the counts are read again.
    var cleared by remember { mutableIntStateOf(0) }

    // The primary button builds a fixed test Decision. It uses ASK_TO_ALERT_HELPER when a helper
    // is set and WARN otherwise, so the tester sees the same warning variant the current settings
    // would produce.
    RukoScreen(
        title = stringResource(R.string.day1_title),
        body = stringResource(R.string.day1_intro),
        primaryLabel = stringResource(R.string.test_warning),
        onPrimary = {
            val action = if (prefs.hasHelper) Action.ASK_TO_ALERT_HELPER else Action.WARN
            RukoLog.log("TEST_WARNING_SHOWN (Setup check button)")
            val shown = WarningOverlay.show(
                ctx,
                WarningInfo(
                    Decision(action, RuleId.R1, 7, "test"),
                    prefs.helperName,
                    prefs.helperNumber
                )
            )
            // Without the overlay permission the warning cannot appear.
            if (!shown) {
                // WarningOverlay.show returned false, so the toast explains why nothing appeared.
                Toast.makeText(ctx, R.string.overlay_off_toast, Toast.LENGTH_LONG).show()
                // Asks for the overlay permission through the same requester the permission rows
                // use, so a later press can show the warning.
                request(Perm.OVERLAY)
            }
        },
        onBack = onBack
    ) {

        SettingsSection(stringResource(R.string.check_section_permissions)) {
            // Reading tick re-checks the permissions whenever the ticker advances.
            tick.let {
                // A divider goes only before rows after the first, so three permissions give two
                // dividers. Permissions at the BASIC level also get the "needed" line.
                Perm.shipped.forEachIndexed { i, p ->
                    if (i > 0) RowDivider()
                    // Health.isOn is called for each row on every recomposition, so a granted
                    // permission switches its row to the on label.
                    val on = Health.isOn(ctx, p)
                    SettingRow(
                        title = stringResource(p.title),
                        supporting = if (p.level == Level.BASIC) {
                            stringResource(R.string.perm_needed)
                        } else null,
                        trailing = {
                            if (on) {
                                StatusOn(stringResource(R.string.status_on))
                            } else {
                                // The Allow button appears only while the permission is off, and
                                // it passes that permission to the requester.
                                RowButton(stringResource(R.string.action_allow),
                                    onClick = { request(p) })
                            }
                        }
                    )
                }
            }
        }

        SettingsSection(stringResource(R.string.check_section_try)) {
            // WatchService.start is called on every tap, and this screen keeps no record of
            // whether protection is already running.
            SettingRow(
                title = stringResource(R.string.start_protection),
                supporting = stringResource(R.string.check_start_body),
                onClick = { WatchService.start(ctx) }
            )
        }

        // Tester tools: silent mode, the test log counts, sharing and clearing.
        val counts = tick.let {
            // Reading cleared here makes the block depend on it. Incrementing cleared after a
            // clear recomposes the screen and calls TestLog.counts again without waiting for the
            // ticker.
            cleared
            // The counts map is keyed by TestLog.Type, and the tiles below treat a missing key as
            // zero.
            TestLog.counts(ctx)
        }
        SettingsSection(stringResource(R.string.check_section_tester)) {
            SettingRow(
                title = stringResource(R.string.silent_title),
                supporting = stringResource(R.string.silent_body),
                trailing = {
                    Switch(
                        checked = silentMode,
                        onCheckedChange = { on ->
                            silentMode = on
                            prefs.silentMode = on
                        }
                    )
                }
            )

            RowDivider()
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each tile has a weight of 1f, so the two tiles in a row split the width equally.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The ?: 0 shows zero for a type that has no entry, for example after the log
                    // is cleared.
                    StatTile(counts[TestLog.Type.WARNING] ?: 0,
                        stringResource(R.string.stat_warnings), Modifier.weight(1f))
                    StatTile(counts[TestLog.Type.ANSWER] ?: 0,
                        stringResource(R.string.stat_answers), Modifier.weight(1f))
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    StatTile(counts[TestLog.Type.TAP] ?: 0,
                        stringResource(R.string.stat_taps), Modifier.weight(1f))
                    StatTile(counts[TestLog.Type.PROTECTION_OFF] ?: 0,
                        stringResource(R.string.stat_off), Modifier.weight(1f))
                }
            }

            RowDivider()
            // Sharing goes entirely through TestLog.share, and nothing on the screen changes
            // afterwards.
            SettingRow(
                title = stringResource(R.string.testlog_export),
                supporting = stringResource(R.string.testlog_share_body),
                onClick = { TestLog.share(ctx) }
            )

            RowDivider()
            // This row uses the danger color because it deletes the test log. The cleared++ after
            // TestLog.clear makes the tiles update.
            SettingRow(
                title = stringResource(R.string.testlog_clear),
                titleColor = colorResource(R.color.danger),
                onClick = {
                    TestLog.clear(ctx)
                    cleared++
                },
                trailing = { Icon(Icons.Outlined.Delete, contentDescription = null) }
            )
        }

        // The latest log lines, shown as they are.
        val lines = tick.let { RukoLog.recent(50) }
        // The lines come from RukoLog.recent(50) inside tick.let, so the list is read again with
        // the ticker.
        SettingsSection(stringResource(R.string.check_section_events)) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The empty-state text appears only when there are no lines, because the loop
                // below draws nothing in that case.
                if (lines.isEmpty()) {
                    Text(
                        text = stringResource(R.string.check_events_empty),
                        style = MaterialTheme.typography.bodyMedium,
                        color = colorResource(R.color.ink_soft)
                    )
                }
                // Each line is drawn full width in a 12sp monospace font on the paper background,
                // so the characters of different lines line up.
                for (line in lines) {
                    Text(
                        text = line,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colorResource(R.color.paper))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = colorResource(R.color.ink),
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 17.sp
                    )
                }
            }
        }

    }
}
