package com.briverel.bountyboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.briverel.bountyboard.ui.theme.BB

/** Centered accent spinner filling the space it is given. */
@Composable
fun LoadingBox(modifier: Modifier = Modifier) {
    val p = BB.colors
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(36.dp), color = p.accent, strokeWidth = 3.dp)
    }
}

/**
 * Centered placeholder for an empty list or a failed load: muted icon, Fraunces title, muted
 * subtitle and an optional action (e.g. a Retry button) under them.
 */
@Composable
fun EmptyState(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    val p = BB.colors
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (icon != null) Icon(icon, null, modifier = Modifier.size(40.dp), tint = p.muted)
        Text(title, style = MaterialTheme.typography.headlineSmall, color = p.text, textAlign = TextAlign.Center)
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = p.muted, textAlign = TextAlign.Center)
        }
        if (action != null) Box(Modifier.padding(top = 6.dp)) { action() }
    }
}

/** Tone of a [MessageBox]: Error uses the palette's err colour, Ok its ok colour. */
enum class MessageKind { Error, Ok }

/** Inline full-width notice with a tinted fill, a border and an icon in the kind's colour. */
@Composable
fun MessageBox(text: String, kind: MessageKind = MessageKind.Error, modifier: Modifier = Modifier) {
    val p = BB.colors
    val shape = RoundedCornerShape(p.radius.dp)
    val color = if (kind == MessageKind.Ok) p.ok else p.err
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(color.copy(alpha = 0.12f))
            .border(1.dp, color, shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            if (kind == MessageKind.Ok) Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline,
            null,
            modifier = Modifier.size(18.dp),
            tint = color,
        )
        Text(text, style = MaterialTheme.typography.bodyMedium, color = p.text)
    }
}

/** Yes/no dialog; [danger] turns the confirm button red. Confirming does not dismiss by itself. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    danger: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val p = BB.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = p.text, style = MaterialTheme.typography.headlineSmall) },
        text = { Text(body, color = p.muted, style = MaterialTheme.typography.bodyMedium) },
        confirmButton = {
            BBButton(confirmLabel, onClick = onConfirm, style = if (danger) BBButtonStyle.Danger else BBButtonStyle.Primary, small = true)
        },
        dismissButton = { BBButton("Cancel", onClick = onDismiss, style = BBButtonStyle.Ghost, small = true) },
        containerColor = p.surface,
    )
}
