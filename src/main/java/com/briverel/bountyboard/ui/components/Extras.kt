package com.briverel.bountyboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.briverel.bountyboard.ui.theme.BB

/** Caret pill used by filters. */
@Composable
fun FilterPill(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector? = null, showCaret: Boolean = true) {
    val p = BB.colors
    // Clip comes before background and clickable so the fill and the ripple follow the rounded
    // corners, and padding comes after clickable so the whole pill is tappable.
    Row(
        modifier = modifier.clip(RoundedCornerShape(p.radius.dp)).background(p.surface2).border(1.dp, p.border, RoundedCornerShape(p.radius.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icons are decorative, with a null content description, because the text carries the
        // label.
        if (icon != null) Icon(icon, null, modifier = Modifier.size(16.dp), tint = p.muted)
        // One line keeps every pill the same height in a filter row.
        Text(text, color = p.text, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
        if (showCaret) Icon(Icons.Outlined.ArrowDropDown, null, modifier = Modifier.size(18.dp), tint = p.muted)
    }
}

/** Generic dialog with a single text field + cancel/confirm. */
@Composable
fun NoteDialog(title: String, label: String, confirmText: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit, message: String? = null, required: Boolean = false, placeholder: String? = null, initial: String = "", danger: Boolean = false, loading: Boolean = false) {
    val p = BB.colors
    // The field is seeded from initial only when the dialog first enters composition, so a later
    // change to initial does not reset text that is already shown.
    var text by remember { mutableStateOf(initial) }
    // Confirm always passes the trimmed text, and when required is set it stays disabled until the
    // text has a non-blank character.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = p.text, style = MaterialTheme.typography.headlineSmall) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (message != null) Text(message, color = p.muted, style = MaterialTheme.typography.bodyMedium)
                BBTextField(value = text, onValueChange = { text = it }, label = label, modifier = Modifier.fillMaxWidth(), placeholder = placeholder, singleLine = false, minLines = 3)
            }
        },
        confirmButton = { BBButton(confirmText, onClick = { onConfirm(text.trim()) }, style = if (danger) BBButtonStyle.Danger else BBButtonStyle.Primary, enabled = !required || text.isNotBlank(), loading = loading, compact = true) },
        dismissButton = { BBButton("Cancel", onClick = onDismiss, style = BBButtonStyle.Ghost, compact = true) },
        containerColor = p.surface,
    )
}

/** Claim dialog = a note dialog where the note is optional. */
@Composable
fun ClaimDialog(onConfirm: (String?) -> Unit, onDismiss: () -> Unit) {
    // NoteDialog already trims, so a blank or whitespace-only pitch reaches onConfirm as null
    // rather than an empty string.
    NoteDialog(
        title = "Request assignment", label = "Pitch note (optional)", confirmText = "Request",
        onConfirm = { onConfirm(it.ifBlank { null }) }, onDismiss = onDismiss,
        message = "Optionally add a pitch — why you're a good fit for this task.", required = false, placeholder = "I've done similar work…",
    )
}
