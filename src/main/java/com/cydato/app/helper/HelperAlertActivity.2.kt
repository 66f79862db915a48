package com.cydato.app.helper

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cydato.app.R
import com.cydato.app.ui.buttonShape

/**
 * Full-screen alert shown to the helper. Two treatments: red for concerns,
 * teal for "all clear".
 */
@Composable
fun HelperAlertScreen(
    name: String,
    reason: String?,         // optional extra line; null shows nothing
    onCall: () -> Unit,
    onLater: () -> Unit,
    cleared: Boolean = false // true → all-clear treatment
) {
    // The same colour fills the background and the filled button's text, so the button reads as a
    // cut-out of the screen tone.
    val tone = if (cleared) R.color.teal_700 else R.color.danger

    // SpaceBetween pins the message block to the top and the buttons to the bottom. The bar
    // paddings come before padding(24.dp), so the 24dp margin sits inside the system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(tone))
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Column {
            Spacer(Modifier.height(32.dp))
            // Only the alert title is formatted with name; the cleared title takes no argument.
            Text(
                text = if (cleared) stringResource(R.string.helper_clear_title)
                       else stringResource(R.string.helper_alert_title, name),
                color = Color.White,
                style = MaterialTheme.typography.headlineLarge
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = if (cleared) stringResource(R.string.helper_clear_body, name)
                       else stringResource(R.string.helper_alert_body, name),
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge
            )
            // The reason line appears only in the alert treatment; a non-null reason is ignored
            // when cleared is true.
            if (!cleared && reason != null) {
                Spacer(Modifier.height(12.dp))
                Text(text = reason, color = Color.White,
                    style = MaterialTheme.typography.bodyLarge)
            }
            // The advice text belongs to the alert treatment only and shows even when reason is
            // null.
            if (!cleared) {
                Spacer(Modifier.height(12.dp))
                Text(text = stringResource(R.string.helper_alert_advice),
                    color = Color.White, style = MaterialTheme.typography.bodyLarge)
            }
        }

        Column {
            // The two branches swap which callback gets the filled 64dp white button: onLater when
            // cleared, onCall otherwise. Keep the labels paired with their callbacks when editing
            // either branch.
            if (cleared) {
                // All clear: dismissing is the main action, calling is secondary
                Button(
                    onClick = onLater,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                    shape = buttonShape, // global button shape
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White, contentColor = colorResource(tone)
                    )
                ) { Text(stringResource(R.string.helper_alert_later),
                    style = MaterialTheme.typography.titleMedium) }

                // The secondary action keeps at least a 48dp touch height even though it is drawn
                // as plain text.
                TextButton(
                    onClick = onCall,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                ) { Text(stringResource(R.string.helper_alert_call, name), color = Color.White,
                    style = MaterialTheme.typography.labelLarge) }
            } else {
                Button(
                    onClick = onCall,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                    shape = buttonShape, // global button shape
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White, contentColor = colorResource(tone)
                    )
                ) { Text(stringResource(R.string.helper_alert_call, name),
                    style = MaterialTheme.typography.titleMedium) }

                TextButton(
                    onClick = onLater,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                ) { Text(stringResource(R.string.helper_alert_later), color = Color.White,
                    style = MaterialTheme.typography.labelLarge) }
            }
        }
    }
}
