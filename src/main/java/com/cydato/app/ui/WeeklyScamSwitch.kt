package com.cydato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.cydato.app.Prefs

/** Weekly scam switch; a toggle updates the state and saves it to prefs. */
internal class WeeklyScamSwitch(
    private val prefs: Prefs,
    private val weekly: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
    override operator fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C170@9126L40,170@9083L84:SettingsScreen.kt#h0zjph")
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -884547477,
                    changed,
                    -1,
                    "com.cydato.app.ui.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:170)",
                )
            }
            // Read here so the switch shows the value current in this composition.
            val weeklyOn = weekly.value
            composer.startReplaceGroup(-85270201)
            sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
            // The callback is rebuilt only on first composition or when the prefs instance
            // changes. The weekly state it writes is the one captured when it was built.
            val invalid = composer.changedInstance(prefs)
            val remembered = composer.rememberedValue()
            val onCheckedChange =
                if (invalid || remembered == Composer.Empty) {
                    // Sets the state, then stores the same value in prefs, so both hold the
                    // toggled value.
                    val callback = { value: Boolean ->
                        weekly.value = value
                        prefs.weeklyScamOn = value
                    }
                    composer.updateRememberedValue(callback)
                    callback
                } else {
                    remembered
                }
            composer.endReplaceGroup()
            // The cast is needed because rememberedValue returns an untyped value.
            Switch(weeklyOn, onCheckedChange as (Boolean) -> Unit, null, null, false, null, null, composer, 0x0, 0x7c)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
