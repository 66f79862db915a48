/*
 * Provides Jetpack Compose building blocks for a settings screen. These are a section card with an
 * optional heading, rows inside it, inset dividers, trailing widgets (status chip, "on" indicator,
 * outlined button, blank spacer, chevron) and a numeric stat tile. A caller wraps SettingRow
 * calls, separated by RowDivider, in SettingsSection, and passes a trailing widget into each row's
 * trailing slot. TrailingWidth is shared by StatusOn and RowButton so their right-hand elements
 * line up from row to row. All colors are read from app color resources during composition.
 */
package com.cydato.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cydato.app.R

/**
 * Used as StatusOn's fixed width and as RowButton's minimum width; RowButton may grow to 1.6 times
 * this, 104 × 1.6 = 166.4 dp.
 */
val TrailingWidth = 104.dp

/**
 * Emits the heading, the card and a trailing 24 dp spacer as siblings, so the spacing between
 * sections only works inside a column-like parent.
 */
@Composable
fun SettingsSection(
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // A null title leaves no heading and no reserved space, so the card starts right at the top.
    if (title != null) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = colorResource(R.color.ink),
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
        )
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.surface), cardShape)
            .border(1.dp, colorResource(R.color.line), cardShape)
    ) {
        content()
    }
    Spacer(Modifier.height(24.dp))
}

/**
 * Clickable is applied before padding, so the ripple and touch target cover the padded area of a
 * row at least 64 dp tall.
 */
@Composable
fun SettingRow(
    title: String,
    supporting: String? = null,
    titleColor: Color = Color.Unspecified,
    onClick: (() -> Unit)? = null,
    leading: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .then(
                if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick)
                else Modifier
            )
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        if (leading != null) {
            leading()
            Spacer(Modifier.width(12.dp))
        }
        // At a font scale of 1.5 or more, the trailing element is stacked
        // under the label instead of sitting beside it.
        val stackTrailing = trailing != null &&
            LocalDensity.current.fontScale >= 1.5f
        // Weighted children are measured after the unweighted ones, so long titles wrap here
        // instead of pushing the trailing element off the row.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = if (titleColor == Color.Unspecified) colorResource(R.color.ink) else titleColor
            )
            if (supporting != null) {
                Text(
                    text = supporting,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colorResource(R.color.ink_soft)
                )
            }
            if (stackTrailing) {
                Spacer(Modifier.height(8.dp))
                // The !! cannot fail because stackTrailing is only true when trailing is non-null;
                // the Row supplies the RowScope receiver that trailing needs.
                Row(verticalAlignment = Alignment.CenterVertically) { trailing!!() }
            }
        }
        if (!stackTrailing) {
            Spacer(Modifier.width(12.dp))
            // The chevron appears only for clickable rows without their own leading or trailing element.
            when {
                // Trailing takes precedence, so a clickable row with a trailing element never also
                // gets the chevron. A clickable row with a leading element but no trailing one
                // shows nothing on the right.
                trailing != null -> trailing()
                onClick != null && leading == null -> Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = colorResource(R.color.ink_soft)
                )
            }
        }
    }
}

@Composable
fun RowDivider() {
    // The 16 dp start inset matches SettingRow's horizontal padding, so the line begins at the
    // row's content edge.
    HorizontalDivider(
        color = colorResource(R.color.line),
        modifier = Modifier.padding(start = 16.dp)
    )
}

@Composable
fun StatusChip(text: String, tone: ChipTone) {
    // Each tone maps to a (container, text) color pair, which is destructured from the Pair.
    val (container, content) = when (tone) {
        ChipTone.GOOD -> colorResource(R.color.mint_100) to colorResource(R.color.teal_900)
        ChipTone.ATTENTION -> colorResource(R.color.caution_bg) to colorResource(R.color.caution_ink)
        ChipTone.NEUTRAL -> colorResource(R.color.paper) to colorResource(R.color.ink_soft)
    }
    Text(
        text = text,
        style = MaterialTheme.typography.labelMedium,
        color = content,
        modifier = Modifier
            .background(container, RoundedCornerShape(4.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    )
}

@Composable
fun StatusOn(text: String) {
    // The width is fixed, so a long text wraps or is squeezed inside 104 dp rather than widening
    // the row.
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.width(TrailingWidth)
    ) {
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colorResource(R.color.teal_700)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = colorResource(R.color.teal_700)
        )
    }
}

@Composable
fun RowButton(label: String, onClick: () -> Unit, color: Color = Color.Unspecified) {
    OutlinedButton(
        onClick = onClick,
        shape = buttonShape,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
        modifier = Modifier
            .widthIn(min = TrailingWidth, max = TrailingWidth * 1.6f)
            .heightIn(min = 44.dp),

        ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = if (color == Color.Unspecified) colorResource(R.color.teal_700) else color,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun StatTile(value: Int, label: String, modifier: Modifier = Modifier) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .background(colorResource(R.color.paper), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Text(
            text = value.toString(),
            style = MaterialTheme.typography.headlineMedium,
            color = colorResource(R.color.ink)
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = colorResource(R.color.ink_soft)
        )
    }
}

@Composable
fun TrailingSpace(){
    // Occupies 24 by 24 dp, the default size of a Material Icon such as the chevron.
    Spacer(Modifier.size(24.dp))
}

/** The chevron a clickable row shows, for a row that only looks like one. */
@Composable
fun RowScope.ChevronRight() {
    // The RowScope receiver means this can only be called inside a Row, for example SettingRow's
    // trailing slot.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = colorResource(R.color.ink_soft)
    )
}
