/*
 * Renders the link-protection part of the settings column: a gateway row followed by three toggle
 * rows, separated by dividers. The gateway row's label, status and actions all follow gatewayOn,
 * and launching askGateway hands the role request to the caller's result callback. Each switch
 * both tells the caller through its callback, so it redraws at once, and saves the choice to Prefs.
 */
package com.cydato.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.links.LinkGuard

@Composable
internal fun ColumnScope.LinkRows(
    gatewayOn: Boolean,
    context: Context,
    askGateway: ManagedActivityResultLauncher<Intent, ActivityResult>,
    prefs: Prefs,
    webRiskOn: Boolean,
    onWebRiskOn: (Boolean) -> Unit,
    domainAgeOn: Boolean,
    onDomainAgeOn: (Boolean) -> Unit,
    shortLookupOn: Boolean,
    onShortLookupOn: (Boolean) -> Unit,
) {
    // When the gateway is off, both the row click and its trailing button launch the same role
    // request. When it is on, runCatching drops any failure to open the default-apps screen, so
    // the click does nothing instead of crashing.
    SettingRow(stringResource(R.string.settings_link_gateway),
        stringResource(if (gatewayOn) R.string.settings_link_gateway_on else R.string.settings_link_gateway_off),
        onClick = {
            // Already the link gateway: open the system default-apps screen; otherwise ask for the role.
            if (gatewayOn) runCatching { context.startActivity(LinkGuard.defaultAppsSettings()) }
            else askGateway.launch(LinkGuard.gatewayRequest(context))
        },
        trailing = {
            if (gatewayOn) StatusOn(stringResource(R.string.status_on)) else RowButton(
                stringResource(R.string.settings_turn_on), { askGateway.launch(LinkGuard.gatewayRequest(context)) },
            )
        })
    RowDivider()
    // The checked state comes only from webRiskOn, so the caller must seed it from Prefs for the
    // switch to show the saved value.
    SettingRow(stringResource(R.string.settings_link_online), stringResource(R.string.settings_link_online_body),
        trailing = { Switch(checked = webRiskOn,
            onCheckedChange = { onWebRiskOn(it); prefs.setWebRiskOn(it) }) })
    RowDivider()
    SettingRow(stringResource(R.string.settings_link_age), stringResource(R.string.settings_link_age_body),
        trailing = { Switch(checked = domainAgeOn,
            onCheckedChange = { onDomainAgeOn(it); prefs.setDomainAgeOn(it) }) })
    RowDivider()
    // Like the two switches above, the state is set before the preference is written, so the UI
    // updates even if saving is slow.
    SettingRow(stringResource(R.string.settings_link_expand), stringResource(R.string.settings_link_expand_body),
        trailing = { Switch(checked = shortLookupOn,
            onCheckedChange = { onShortLookupOn(it); prefs.setShortLinkLookupOn(it) }) })
}
