/*
 * Supplies the shared Compose building blocks for the app's screens: a pressable button, a card,
 * badges, a bounty amount chip and a labeled text field, colored from the palette in BB.colors and
 * rounded by its radius. Buttons and clickable cards both register clicks through a private helper
 * that shows no ripple. The button gives its press feedback by dropping its hard shadow and
 * shifting into the space the shadow filled. A status string feeds both statusLabel for the badge
 * text and statusColor for its color, and blend darkens fill colors to make button borders.
 */
package com.briverel.bountyboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.theme.BBPalette
import com.briverel.bountyboard.ui.theme.hardShadow
import com.briverel.bountyboard.ui.theme.SplineMono
import com.briverel.bountyboard.ui.util.formatBounty
import com.briverel.bountyboard.ui.util.statusLabel

// ---------------------------------------------------------------------------
// Button — flat, solid, hard-shadow, presses down into place.
// ---------------------------------------------------------------------------
@Composable
fun BBButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: BBButtonStyle = BBButtonStyle.Default,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: ImageVector? = null,
    small: Boolean = false,
) {
    val p = BB.colors
    // remember keeps one interaction source across recompositions, so the press state collected
    // from it persists; creating a new source on each recomposition would lose the pressed state.
    val interaction = remember { MutableInteractionSource() }
    // True only while a pointer is held down on the button; it drives both removing the shadow and
    // shifting the button.
    val pressed by interaction.collectIsPressedAsState()
    val shape = RoundedCornerShape(p.radius.dp)

    // Ghost is the only style without a shadow, so it also never shifts when pressed.
    val hasShadow = style != BBButtonStyle.Ghost
    // The press shift reuses this amount, so a pressed button lands exactly over its shadow: 1dp
    // for small buttons, 2dp otherwise.
    val shadowOffset = if (small) 1.dp else 2.dp
    val containerColor: Color
    val borderColor: Color
    val contentColor: Color
    // The when covers every enum value and must assign all three vals, so a new style needs its
    // own branch here.
    when (style) {
        // The Primary border is the accent pulled 35% toward black, so a channel of 0.8 becomes
        // 0.8 × 0.65 = 0.52.
        BBButtonStyle.Primary -> { containerColor = p.accent; contentColor = p.onAccent; borderColor = blend(p.accent, Color.Black, 0.35f) }
        BBButtonStyle.Danger -> { containerColor = p.err; contentColor = Color.White; borderColor = blend(p.err, Color.Black, 0.3f) }
        BBButtonStyle.Ghost -> { containerColor = Color.Transparent; contentColor = p.text; borderColor = p.border }
        BBButtonStyle.Default -> { containerColor = p.surface2; contentColor = p.text; borderColor = p.border }
    }
    // While disabled or loading, the fill, border, icon and label all drop to 45% opacity.
    val alpha = if (enabled && !loading) 1f else 0.45f
    val pressOffset = if (pressed && hasShadow) shadowOffset else 0.dp

    // Order matters here. The shadow is attached only while unpressed, and offset moves everything
    // after it by pressOffset. Clipping comes before the background so the fill follows the
    // rounded corners. Ghost forces its fill alpha to 0 whatever the enabled state, and clicks are
    // off while loading.
    val base = modifier
        .then(if (hasShadow && !pressed) Modifier.hardShadow(p, shadowOffset, p.radius.dp) else Modifier)
        .offset(pressOffset, pressOffset)
        .clip(shape)
        .background(containerColor.copy(alpha = if (style == BBButtonStyle.Ghost) 0f else alpha))
        .border(1.dp, borderColor.copy(alpha = alpha), shape)
        .clickableNoRipple(enabled && !loading, interaction, onClick)

    // Padding is applied after the clickable and background, so the padded area is part of the
    // touch target and is filled.
    Box(
        modifier = base.padding(horizontal = if (small) 12.dp else 18.dp, vertical = if (small) 6.dp else 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // While loading, a spinner replaces the icon and label, so the button can shrink
            // unless the caller's modifier fixes its size.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = contentColor,
                    strokeWidth = 2.dp,
                )
            } else {
                if (leadingIcon != null) {
                    Icon(leadingIcon, null, modifier = Modifier.size(16.dp), tint = contentColor.copy(alpha = alpha))
                }
                // The label is shown uppercased and cut to one line.
                Text(
                    text = text.uppercase(),
                    style = if (small) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge,
                    color = contentColor.copy(alpha = alpha),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Default is the surface2 fill, Primary the accent fill, Danger the error fill; Ghost is
 * transparent with a border and is the only style without a shadow.
 */
enum class BBButtonStyle { Default, Primary, Ghost, Danger }

// ---------------------------------------------------------------------------
// Surface card with hard drop shadow and an optional accent-colored top strip.
// ---------------------------------------------------------------------------
@Composable
fun BBCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    padding: PaddingValues = PaddingValues(16.dp),
    topStrip: Boolean = false,
    content: @Composable () -> Unit,
) {
    val p = BB.colors
    val shape = RoundedCornerShape(p.radius.dp)
    val interaction = remember { MutableInteractionSource() }
    // This shadow is a fixed 3dp and stays in place on press. The click handler is attached only
    // when onClick is non-null, so a plain card does not take clicks. propagateMinConstraints
    // false keeps the caller's minimum size from being forced onto the inner Column.
    Box(
        modifier = modifier
            .hardShadow(p, 3.dp, p.radius.dp)
            .clip(shape)
            .background(p.surface)
            .border(1.dp, p.border, shape)
            .then(
                if (onClick != null) Modifier.clickableNoRipple(true, interaction, onClick)
                else Modifier
            ),
        propagateMinConstraints = false,
    ) {
        Column {
            // The 6dp accent strip sits outside the content padding, so it spans the card's full
            // width and is rounded by the card's clip; its zero-width transparent border draws
            // nothing.
            if (topStrip) Box(Modifier.fillMaxWidth().height(6.dp).background(p.accent).border(0.dp, Color.Transparent))
            Column(Modifier.padding(padding)) { content() }
        }
    }
}

// ---------------------------------------------------------------------------
// Small badge (status pills, tags).
// ---------------------------------------------------------------------------
@Composable
fun BBBadge(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = BB.colors.muted,
    filled: Boolean = false,
) {
    val p = BB.colors
    val shape = RoundedCornerShape(p.radius.dp)
    // Filled badges paint color as the background and use the surface color for the text. Outlined
    // badges keep a transparent background, a 70% alpha border and text in color.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (filled) color else Color.Transparent)
            .border(1.dp, color.copy(alpha = if (filled) 1f else 0.7f), shape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
    ) {
        Text(
            text = text.uppercase(),
            style = MaterialTheme.typography.labelMedium,
            color = if (filled) p.surface else color,
        )
    }
}

@Composable
fun StatusBadge(status: String, modifier: Modifier = Modifier) {
    // One status string drives both the shown label and the outline color, so an unrecognized
    // status still renders, in the muted color.
    BBBadge(text = statusLabel(status), modifier = modifier, color = statusColor(status, BB.colors))
}

/** Prominent mono bounty amount. */
@Composable
fun BountyChip(value: Double, modifier: Modifier = Modifier, large: Boolean = false) {
    val p = BB.colors
    val shape = RoundedCornerShape(p.radius.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(p.surface)
            .border(1.5.dp, p.accent, shape)
            .padding(horizontal = if (large) 12.dp else 9.dp, vertical = if (large) 5.dp else 3.dp),
    ) {
        // The amount is formatted by formatBounty, prefixed with a fixed symbol and set in the
        // mono font; large only changes the padding and text size.
        Text(
            text = "◈ ${formatBounty(value)}",
            style = if (large) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
            fontFamily = SplineMono,
            fontWeight = FontWeight.Bold,
            color = p.accent,
        )
    }
}

// ---------------------------------------------------------------------------
// Outlined text field with a label above it.
// ---------------------------------------------------------------------------
@Composable
fun BBTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    singleLine: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    supportingText: String? = null,
    isError: Boolean = false,
) {
    // The maxLines default is evaluated from the singleLine argument actually passed: 1 for
    // single-line fields, otherwise Int.MAX_VALUE.
    val p = BB.colors
    Column(modifier = modifier) {
        // The label is a separate Text above the field rather than the field's own label slot, so
        // it stays above the field and does not move into the border on focus.
        Text(
            text = label,
            style = MaterialTheme.typography.titleSmall,
            color = p.text,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // A null placeholder, icon or supportingText leaves that slot empty. A password field
        // masks its text and uses the password keyboard, whatever keyboardType says. isError
        // colors both the border and the supporting text with err.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            singleLine = singleLine,
            minLines = minLines,
            maxLines = maxLines,
            placeholder = placeholder?.let { { Text(it, color = p.muted, style = MaterialTheme.typography.bodyMedium) } },
            leadingIcon = leadingIcon?.let { { Icon(it, null, modifier = Modifier.size(18.dp), tint = p.muted) } },
            supportingText = supportingText?.let {
                { Text(it, color = if (isError) p.err else p.muted, style = MaterialTheme.typography.bodySmall) }
            },
            isError = isError,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
            textStyle = MaterialTheme.typography.bodyLarge,
            shape = RoundedCornerShape(p.radius.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = p.text,
                unfocusedTextColor = p.text,
                focusedContainerColor = p.bg,
                unfocusedContainerColor = p.bg,
                disabledContainerColor = p.surface2,
                focusedBorderColor = p.accent,
                unfocusedBorderColor = p.border,
                errorBorderColor = p.err,
                cursorColor = p.accent,
            ),
        )
    }
}

/**
 * Matching is exact and case-sensitive, and every unmatched or empty string falls to muted:
 * "approved" gives ok, while "Approved" gives muted.
 */
fun statusColor(status: String, p: BBPalette): Color = when (status) {
    "in_review" -> p.accent
    "approved" -> p.ok
    "changes_requested" -> p.warn
    "archived" -> p.err
    else -> p.muted
}

/**
 * Each color channel is interpolated linearly: t = 0 keeps a's channels and t = 1 gives b's. Alpha
 * always comes from a. Blending red 1.0 toward black at t = 0.3 gives 1.0 × 0.7 + 0 × 0.3 = 0.7;
 * the callers in this file pass 0.3 and 0.35.
 */
fun blend(a: Color, b: Color, t: Float): Color = Color(
    red = a.red * (1 - t) + b.red * t,
    green = a.green * (1 - t) + b.green * t,
    blue = a.blue * (1 - t) + b.blue * t,
    alpha = a.alpha,
)

/**
 * With indication null, no ripple is drawn. The given interaction source still receives the press
 * events, and BBButton reads them for its pressed offset.
 */
private fun Modifier.clickableNoRipple(
    enabled: Boolean,
    interaction: MutableInteractionSource,
    onClick: () -> Unit,
): Modifier = this.clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
