/*
 * Shows one setting row whose form depends on helping. When it holds null, the row offers help and
 * calls onHelpSomeone on click. When it holds a name, the row shows that name, and a click sends a
 * Confirm to onConfirm. Confirming starts HelperLink.leave on a new thread and clears helping,
 * which recomposes the row back into its offer form.
 */
package com.cydato.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.cydato.app.R
import com.cydato.app.helper.HelperLink
import kotlin.concurrent.thread

/**
 * Offers to help someone, or, while already helping, to stop after a confirmation.
 */
@Composable
internal fun ColumnScope.HelpSomeoneRows(
    onHelpSomeone: () -> Unit,
    appCtx: Context,
    helping: MutableState<String?>,
    onConfirm: (Confirm) -> Unit,
) {
        val who = helping.value
        if (who == null) {
            SettingRow(
                stringResource(R.string.settings_help_title),
                stringResource(R.string.settings_help_body),
                onClick = onHelpSomeone,
            )
        } else {
            // The same stop text fills both the first and third Confirm arguments, and it keys the
            // remembered click, so the click is rebuilt when the name changes.
            val stop = stringResource(R.string.settings_stop_helping, who)
            SettingRow(
                stringResource(R.string.settings_helping, who),
                stringResource(R.string.settings_helping_body, who),
                onClick = remember(stop, appCtx) {
                    {
                        onConfirm(Confirm(stop, null, stop) {
                            // leave runs on its own thread, and helping is set to null straight
                            // away without waiting for it to finish.
                            thread { HelperLink.leave(appCtx) }
                            helping.value = null
                        })
                    }
                },
            )
        }
}
