/*
 * Renders the Mode section as selectable rows sharing one current mode. Each tap writes the choice
 * to prefs, reports it through onModeChange, then calls syncPact and applied in that order. The
 * Auto row is selectable only when Backend.configured holds, and its tap stores AUTO only while
 * connected; otherwise it calls onConnectHelper and leaves the mode unchanged.
 */
package com.cydato.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.helper.Backend
import com.cydato.engine.HelperMode

/**
 * The Mode section: one tappable row per helper mode, sharing one selection. Without a
 * configured backend the Auto row is shown as not yet available.
 */
@Composable
internal fun ColumnScope.ModeRows(
    prefs: Prefs,
    appCtx: Context,
    context: Context,
    onConnectHelper: () -> Unit,
    mode: HelperMode,
    onModeChange: (HelperMode) -> Unit,
    connected: Boolean,
) {
        // The row reports prefs.mode back after writing it, so the caller gets whatever prefs now
        // holds.
        ModeRow(
            title = R.string.mode_just_me_title,
            body = R.string.mode_just_me_body,
            selected = mode == HelperMode.JUST_ME,
            onSelect = {
                prefs.mode = HelperMode.JUST_ME; onModeChange(prefs.mode); syncPact(prefs, appCtx); applied(prefs, context)
            },
        )
        RowDivider()
        ModeRow(
            title = R.string.mode_ask_title,
            body = R.string.mode_ask_body,
            selected = mode == HelperMode.ASK_FIRST,
            onSelect = {
                prefs.mode = HelperMode.ASK_FIRST; onModeChange(prefs.mode); syncPact(prefs, appCtx); applied(prefs, context)
            },
        )
        RowDivider()
        if (Backend.configured) {
            ModeRow(
                title = R.string.mode_auto_title,
                body = R.string.mode_auto_body,
                selected = mode == HelperMode.AUTO,
                onSelect = {
                    // Auto needs a connected helper; otherwise start connecting one.
                    if (connected) {
                        prefs.mode = HelperMode.AUTO
                        // Unlike the other rows, this reports prefs.effectiveMode, which may
                        // differ from the AUTO just stored.
                        onModeChange(prefs.effectiveMode)
                        syncPact(prefs, appCtx); applied(prefs, context)
                    } else onConnectHelper()
                },
            )
        } else {
            SettingRow(
                title = stringResource(R.string.mode_auto_title),
                supporting = stringResource(R.string.mode_auto_soon),
                trailing = { ChevronRight() },
            )
        }
}
