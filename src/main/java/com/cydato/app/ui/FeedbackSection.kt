/*
 * Builds two setting rows in the surrounding column, separated by a divider. The first calls
 * Feedback.open with the context when clicked. The second carries the share-answers switch as its
 * trailing content.
 */
package com.cydato.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.cydato.app.Feedback
import com.cydato.app.Prefs
import com.cydato.app.R

/** Feedback row, followed by the share-answers toggle. */
@Composable
internal fun ColumnScope.AnswerRows(
    context: Context,
    prefs: Prefs,
    shareOn: Boolean,
    onShareChange: (Boolean) -> Unit,
) {
        // The click lambda is remembered per context, so recomposition reuses the same instance
        // until the context changes.
        SettingRow(
            stringResource(R.string.settings_feedback_title),
            stringResource(R.string.settings_feedback_body),
            onClick = remember(context) { { Feedback.open(context) } },
        )
        RowDivider()
        // The switch reports each change through onShareChange and also writes it to prefs, but it
        // shows whatever shareOn the caller passes back.
        SettingRow(
            stringResource(R.string.settings_share_answers_title),
            stringResource(R.string.settings_share_answers_body),
            trailing = { ShareAnswersSwitch(prefs, shareOn, onShareChange) },
        )
}
