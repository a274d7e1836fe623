/*
 * Shared Compose building blocks for the app's screens: filter pills and menus, note dialogs, text
 * label styles, an avatar, a switch and text with tappable links. Each composable reads its
 * palette from BB.colors when it is composed, so a palette change redraws them all. FilterMenu
 * keeps its own open flag and wraps FilterPill with a DropdownMenu. ClaimDialog is NoteDialog with
 * fixed wording, and it turns a blank note into null. RichText caches the AnnotatedString that
 * linkified builds, splitting the source around each URL match.
 */
package com.briverel.bountyboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.theme.Fraunces
import com.briverel.bountyboard.ui.theme.KickerStyle

/** Caret pill used by filters. */
@Composable
fun FilterPill(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector? = null, showCaret: Boolean = true) {
    // The palette is read on every composition, so radius and colours follow the current theme.
    val p = BB.colors
    // The modifier order matters: clip comes before background so the fill takes the rounded
    // shape, and clickable comes before padding so the padding is part of the tap target and the
    // ripple stays inside the corners.
    Row(
        modifier = modifier.clip(RoundedCornerShape(p.radius.dp)).background(p.surface2).border(1.dp, p.border, RoundedCornerShape(p.radius.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The null content description marks the icon as decorative, since the text already names
        // the pill.
        if (icon != null) Icon(icon, null, modifier = Modifier.size(16.dp), tint = p.muted)
        Text(text, color = p.text, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
        if (showCaret) Icon(Icons.Outlined.ArrowDropDown, null, modifier = Modifier.size(18.dp), tint = p.muted)
    }
}

/**
 * A [FilterPill] naming the chosen option that opens a menu of [options] (label to value); a
 * [selected] value that no option holds shows the first label.
 */
@Composable
fun <T> FilterMenu(options: List<Pair<String, T>>, selected: T, onSelect: (T) -> Unit, icon: ImageVector? = null) {
    // The open flag is remembered per FilterMenu, so each menu on a screen opens on its own and
    // starts closed.
    var open by remember { mutableStateOf(false) }
    Box {
        // The options list must not be empty: when no pair matches, options.first() is used, and
        // it throws on an empty list. Matching uses ==, so the first pair whose value equals
        // selected wins when there are duplicates.
        FilterPill(options.firstOrNull { it.second == selected }?.first ?: options.first().first, { open = true }, icon = icon)
        // Tapping outside the menu or pressing back closes it without calling onSelect.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Clicking an item closes the menu and then reports the value. The caller decides
            // whether selected changes.
            options.forEach { (label, value) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; onSelect(value) })
            }
        }
    }
}

/** Generic dialog with a single text field + cancel/confirm. */
@Composable
fun NoteDialog(title: String, label: String, confirmText: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit, message: String? = null, required: Boolean = false, placeholder: String? = null, initial: String = "", danger: Boolean = false, loading: Boolean = false) {
    val p = BB.colors
    // The text starts from initial only on first composition. A later change to initial does not
    // reset what the user typed.
    var text by remember { mutableStateOf(initial) }
    // Confirm hands back the trimmed text. When required is true, the button stays disabled until
    // the text has a non-blank character. Cancel and an outside tap both go to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = p.text, style = MaterialTheme.typography.headlineSmall) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (message != null) Text(message, color = p.muted, style = MaterialTheme.typography.bodyMedium)
                // The field is multi-line and shows at least three lines, so longer notes fit
                // without scrolling at first.
                BBTextField(value = text, onValueChange = { text = it }, label = label, modifier = Modifier.fillMaxWidth(), placeholder = placeholder, singleLine = false, minLines = 3)
            }
        },
        confirmButton = { BBButton(confirmText, onClick = { onConfirm(text.trim()) }, style = if (danger) BBButtonStyle.Danger else BBButtonStyle.Primary, enabled = !required || text.isNotBlank(), loading = loading, small = true) },
        dismissButton = { BBButton("Cancel", onClick = onDismiss, style = BBButtonStyle.Ghost, small = true) },
        containerColor = p.surface,
    )
}

/** Claim dialog = a note dialog where the note is optional. */
@Composable
fun ClaimDialog(onConfirm: (String?) -> Unit, onDismiss: () -> Unit) {
    // NoteDialog already trims the text, so a note of only spaces arrives as "" and is passed on
    // as null.
    NoteDialog(
        title = "Request assignment", label = "Pitch note (optional)", confirmText = "Request",
        onConfirm = { onConfirm(it.ifBlank { null }) }, onDismiss = onDismiss,
        message = "Optionally add a pitch — why you're a good fit for this task.", required = false, placeholder = "I've done similar work…",
    )
}

/** One-pixel rule in the border colour, full width. */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    val p = BB.colors
    // The rule is one dp high and takes its width from the parent through fillMaxWidth.
    Box(modifier.fillMaxWidth().height(1.dp).background(p.border))
}

/** Small uppercase mono label over a section or a stat. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    val p = BB.colors
    // The text is uppercased in code, not by the style, so callers may pass mixed case.
    Text(text.uppercase(), modifier = modifier, style = MaterialTheme.typography.labelSmall, color = p.muted)
}

/** Wide-spaced uppercase accent line set above a heading. */
@Composable
fun Kicker(text: String, modifier: Modifier = Modifier) {
    val p = BB.colors
    // The accent colour and KickerStyle set it apart from SectionLabel, which uses the muted
    // colour.
    Text(text.uppercase(), modifier = modifier, style = KickerStyle, color = p.accent)
}

/** Secondary body copy: hints and "nothing here" lines inside cards. */
@Composable
fun MutedBody(text: String, modifier: Modifier = Modifier) {
    val p = BB.colors
    Text(text, modifier = modifier, style = MaterialTheme.typography.bodyMedium, color = p.muted)
}

/** The ◈ mark beside a Fraunces title, as in the drawer header and the sign-on bar. */
@Composable
fun DiamondBrand(text: String, modifier: Modifier = Modifier) {
    val p = BB.colors
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The mark and the title share the headline style, Fraunces bold, so they line up on one
        // baseline size.
        Text("◈", style = MaterialTheme.typography.headlineSmall, color = p.accent, fontFamily = Fraunces, fontWeight = FontWeight.Bold)
        // maxLines = 1 keeps a long title from wrapping in headers.
        Text(text, style = MaterialTheme.typography.headlineSmall, color = p.text, fontFamily = Fraunces, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Initials of [name] (first letters of its first two words, "?" when blank) on surface2; when
 * [fileId] is set, the uploaded image is loaded over them through the container's image loader,
 * so the initials stay visible while it loads or if it fails.
 */
@Composable
fun BBAvatar(name: String, fileId: String?, modifier: Modifier = Modifier, size: Dp = 40.dp) {
    val p = BB.colors
    val shape = RoundedCornerShape(p.radius.dp)
    // The initials scale with the avatar: at the default 40.dp the font is 16.sp. The line height
    // equals the font size so the letters sit centred without extra leading.
    val fontSize = (size.value * 0.4f).sp
    Box(
        modifier = modifier.size(size).clip(shape).background(p.surface2).border(1.dp, p.border, shape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            initialsOf(name),
            style = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.Bold, fontSize = fontSize, lineHeight = fontSize),
            color = p.accent,
            maxLines = 1,
        )
        // A null or blank fileId skips the image, and only the initials show.
        if (!fileId.isNullOrBlank()) {
            val container = LocalAppContainer.current
            // The image comes after the Text in the Box, so it draws on top. It fills the clipped
            // box through matchParentSize and is cropped to cover it.
            AsyncImage(
                model = container.fileUrl(fileId),
                contentDescription = name,
                imageLoader = container.imageLoader,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * For example, "  red fox den" trims and splits to three words, takes two and gives "RF". An
 * all-space name becomes [""], which filters to nothing and gives "?". Char.uppercase returns a
 * String, so one letter can turn into more than one.
 */
private fun initialsOf(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { "?" }

/** Switch in the palette's colours with an optional muted label before it. */
@Composable
fun BBSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, label: String? = null, enabled: Boolean = true) {
    val p = BB.colors
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (label != null) Text(label, style = MaterialTheme.typography.labelMedium, color = p.muted)
        // Only enabled-state colours are set here. The disabled look comes from the SwitchDefaults
        // values.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = p.onAccent,
                checkedTrackColor = p.accent,
                checkedBorderColor = p.accent,
                uncheckedThumbColor = p.muted,
                uncheckedTrackColor = p.surface2,
                uncheckedBorderColor = p.border,
            ),
        )
    }
}

/**
 * Plain text in [baseColor] whose http(s) links are underlined in [accent] and open through the
 * platform's URI handler when tapped.
 */
@Composable
fun RichText(source: String, baseColor: Color, accent: Color, style: TextStyle, modifier: Modifier = Modifier) {
    // The cache is keyed on source and accent only, because baseColor and style are applied by
    // Text and are not built into the string.
    val text = remember(source, accent) { linkified(source, accent) }
    Text(text, modifier = modifier, color = baseColor, style = style)
}

/**
 * A match is a scheme followed by any run of characters other than whitespace, <, > or a double
 * quote.
 */
private val URL_PATTERN = Regex("https?://[^\\s<>\"]+")

private fun linkified(source: String, accent: Color): AnnotatedString = buildAnnotatedString {
    val linkStyle = TextLinkStyles(SpanStyle(color = accent, textDecoration = TextDecoration.Underline))
    // last is the index in source where the next plain-text chunk starts.
    var last = 0
    for (match in URL_PATTERN.findAll(source)) {
        // Sentence punctuation right after a link ("see https://x.y.") is not part of it.
        val url = match.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '\'', '"')
        val start = match.range.first
        // last never passes start, because matches don't overlap and url is a prefix of the match.
        append(source.substring(last, start))
        withLink(LinkAnnotation.Url(url, linkStyle)) { append(url) }
        // Only the trimmed url is consumed, so the dropped punctuation stays in source and is
        // appended as plain text with the next chunk.
        last = start + url.length
    }
    // This adds whatever follows the last link, or the whole source when there are no links.
    append(source.substring(last))
}
