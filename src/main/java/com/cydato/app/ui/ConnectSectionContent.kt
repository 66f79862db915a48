package com.cydato.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.helper.Backend
import com.cydato.app.helper.PactLink
import kotlin.concurrent.thread

/**
 * Where the alert arrives: test it, plus the alert-detail switches. "Test it" sends a test
 * alert on a background thread; its result replaces the hint.
 */
@Composable
internal fun ColumnScope.HelperDetailRows(
    name: String,
    c: Context,
    appCtx: Context,
    friendAlert: String?,
    onFriendAlert: (String?) -> Unit,
    prefs: Prefs,
    pactDetails: Boolean,
    onDetails: (Boolean) -> Unit,
    longCallOn: Boolean,
    onLongCallOn: (Boolean) -> Unit,
) {
        val title = stringResource(R.string.connect_test)
        // Until a test finishes, friendAlert is null and the hint shows. Afterwards the last result
        // stays, since nothing here resets it.
        val body = friendAlert ?: stringResource(R.string.connect_test_hint, name)
        SettingRow(
            title = title,
            supporting = body,
            onClick = {
                val sent = c.getString(R.string.connect_test_sent, name)
                val failed = c.getString(R.string.pair_error_other)
                thread {
                    // The outcome strings were resolved before the thread started. Only
                    // Backend.Failure becomes the failed text; any other exception ends the thread
                    // and leaves the note unchanged.
                    val result = try {
                        PactLink.test(appCtx); sent
                    } catch (e: Backend.Failure) {
                        failed
                    }
                    // Each tap starts its own thread, so when tests overlap, the last one to
                    // finish sets the note.
                    onFriendAlert(result)
                }
            },
        )
        RowDivider()
        SettingRow(
            title = stringResource(R.string.connect_details_title),
            supporting = stringResource(R.string.connect_details_body, name),
            trailing = { DetailsSwitchContent(prefs, appCtx, pactDetails, onDetails) },
        )
        RowDivider()
        SettingRow(
            title = stringResource(R.string.settings_long_call_title, name),
            supporting = stringResource(R.string.settings_long_call_body, name),
            trailing = { LongCallSwitchContent(prefs, longCallOn, onLongCallOn) },
        )
}
