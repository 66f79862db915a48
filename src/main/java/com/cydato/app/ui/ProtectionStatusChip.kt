package com.cydato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.cydato.app.R

/**
 * The protection status chip for `SettingRow`: on or off.
 */
internal class ProtectionStatusChip(
    private val protectionOn: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
    override operator fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C:SettingsScreen.kt#h0zjph")
        // Skip the body only when changed has bit 0x10 set and bit 0x01 clear and the composer
        // allows skipping; the group is then closed as it stands.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // Trace start and end sit behind the same check and must stay paired.
                traceEventStart(
                    635978787,
                    changed,
                    -1,
                    "com.cydato.app.ui.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:133)",
                )
            }
            if (protectionOn) {
                // Each branch has its own group key, so flipping protectionOn replaces the chip
                // instead of reusing the other branch's slots.
                composer.startReplaceGroup(-85340324)
                sourceInformation(composer, "133@6945L34,133@6934L61")
                StatusChip(stringResource(R.string.status_on, composer, 0), ChipTone.GOOD, composer, 0x30)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-85337534)
                sourceInformation(composer, "134@7032L35,134@7021L67")
                StatusChip(stringResource(R.string.status_off, composer, 0), ChipTone.ATTENTION, composer, 0x30)
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
