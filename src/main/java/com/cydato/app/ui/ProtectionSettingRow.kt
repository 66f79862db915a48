package com.cydato.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.cydato.app.R

/**
 * The protection `SettingRow`: a click runs the setup check when protection
 * is on and the fix when it's off; the trailing chip shows the state.
 */
internal class ProtectionSettingRow(
    private val protectionOn: Boolean,
    private val onSetupCheck: () -> Unit,
    private val onFix: () -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override operator fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(
            composer,
            "C128@6448L95,129@6578L103,131@6774L332,127@6408L698:SettingsScreen.kt#h0zjph",
        )
        // Same skip rule as the chip: bit 0x10 set, bit 0x01 clear, and the composer is skipping.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2131136320,
                    changed,
                    -1,
                    "com.cydato.app.ui.SettingsScreen.<anonymous>.<anonymous> (SettingsScreen.kt:127)",
                )
            }
            // Title, body and click target all follow protectionOn: on runs the setup check, off
            // runs the fix. The trailing chip is held under key 635978787, the same key the chip
            // passes to traceEventStart, and a new ProtectionStatusChip is built for each
            // protectionOn value.
            SettingRow(
                stringResource(
                    if (protectionOn) R.string.home_protection_on else R.string.home_protection_off,
                    composer,
                    0,
                ),
                stringResource(
                    if (protectionOn) R.string.settings_protection_ok else R.string.settings_protection_off,
                    composer,
                    0,
                ),
                0L,
                if (protectionOn) onSetupCheck else onFix,
                rememberComposableLambda(
                    635978787,
                    true,
                    ProtectionStatusChip(protectionOn),
                    composer,
                    54,
                ) as Function3<RowScope, Composer, Int, Unit>,
                composer,
                0x6000,
                0x4,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
