/*
 * Holds a helper name and a pick callback, and when invoked draws one row button labelled change
 * if a name is set, else choose.
 */
package com.cydato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cydato.app.R

internal class PickButtonRow(
    private val who: String?,
    private val pick: Function0<Unit>,
) {
    @Composable
    operator fun invoke(settingRow: RowScope) {
        // Both labels trigger the same pick callback; only the text differs.
        RowButton(
            stringResource(
                if (who != null) R.string.settings_change
                else R.string.settings_choose
            ), pick
        )
    }
}
