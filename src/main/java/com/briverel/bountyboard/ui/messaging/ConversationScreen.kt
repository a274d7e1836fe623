/*
 * Renders one conversation as a scrolling list of message bubbles above a composer, backed by a
 * ConversationViewModel that is scoped to the conversation id. The view model supplies the
 * messages, loading and error flags, sender names, uploads and sends. The composer state lives
 * here in remembered Compose state: the draft text, the staged attachments and an uploading flag.
 * Picking a file reads its bytes, names it with queryName, uploads it through the view model and
 * stages the returned attachment. Send passes the draft and the staged file ids to the view model,
 * and its completion callback clears both.
 */
package com.briverel.bountyboard.ui.messaging

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.briverel.bountyboard.data.model.Message
import com.briverel.bountyboard.data.model.MessageAttachment
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBAvatar
import com.briverel.bountyboard.ui.components.RichText
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.util.clockTime

/**
 * A conversation thread: messages with attachment previews plus a composer
 * that can stage uploaded files.
 */
@Composable
fun ConversationScreen(conversationId: String, onOpenProfile: (String) -> Unit) {
    val container = LocalAppContainer.current
    // The key gives each conversation id its own view model entry. Without it, viewModel() would
    // key on the class alone and hand the first conversation's instance to every later one.
    val vm: ConversationViewModel = viewModel(
        key = "conv_$conversationId",
        factory = viewModelFactory { initializer { ConversationViewModel(container, conversationId) } },
    )
    // With no session user, me?.id is null, so a message counts as mine only if its senderId is
    // also null.
    val me by container.session.user.collectAsStateWithLifecycle()

    val ctx = LocalContext.current
    val listState = rememberLazyListState()
    var input by remember { mutableStateOf("") }
    // A snapshot state list, so staging or removing an attachment recomposes the strip in
    // InputBar. Being remembered rather than saved, it is lost on configuration change.
    val pending = remember { mutableStateListOf<MessageAttachment>() }
    var uploading by remember { mutableStateOf(false) }

    // GetContent yields a null Uri when the picker is cancelled, which returns early. A stream
    // that cannot be opened or read also yields null bytes and returns before the uploading flag
    // is touched.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        // The whole file is read into memory inside the result callback before the upload starts.
        val bytes = runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return@rememberLauncherForActivityResult
        val name = queryName(ctx, uri)
        // The resolver may report no type, so the generic binary type is used as a fallback.
        val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
        // The flag is set before the call and reset inside its callback, so the spinner stays up
        // until the upload settles. A null attachment clears the spinner but stages nothing.
        uploading = true
        vm.uploadFile(bytes, name, mime) { att ->
            uploading = false
            att?.let { pending += it }
        }
    }

    // The effect is keyed on the message count, so it runs only when messages are added or
    // removed. For example, a count of 5 scrolls to index 4. Edits that keep the count do not
    // scroll.
    LaunchedEffect(vm.messages.size) {
        if (vm.messages.isNotEmpty()) listState.animateScrollToItem(vm.messages.size - 1)
    }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // ScreenState shows the loading or error state in place of the list, and its retry
            // reloads through vm.load().
            ScreenState(loading = vm.loading, error = vm.error, onRetry = { vm.load() }) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Message ids serve as stable item keys, so they must be unique because
                    // LazyColumn rejects duplicate keys.
                    items(vm.messages, key = { it.id }) { m ->
                        val mine = m.senderId == me?.id
                        MessageBubble(
                            message = m,
                            mine = mine,
                            senderName = vm.nameFor(m.senderId),
                            onOpenProfile = onOpenProfile,
                            fileUrl = { id -> container.fileUrl(id) },
                        )
                    }
                }
            }
        }

        // InputBar is stateless. Every change flows back through these callbacks into the
        // remembered state above.
        InputBar(
            value = input,
            onValueChange = { input = it },
            pending = pending,
            uploading = uploading,
            sending = vm.sending,
            onAttach = { launcher.launch("*/*") },
            onRemoveAttachment = { pending.remove(it) },
            onSend = {
                vm.send(input, pending.map { it.fileId }) {
                    // The draft and staging are cleared only when the view model invokes this
                    // callback, so they stay in place until then.
                    input = ""; pending.clear()
                }
            },
        )
    }

}

/** A single message bubble: sender header on others' messages, attachments and a rich-text body. */
@Composable
private fun MessageBubble(
    message: Message,
    mine: Boolean,
    senderName: String,
    onOpenProfile: (String) -> Unit,
    fileUrl: (String) -> String,
) {
    val p = BB.colors
    val uriHandler = LocalUriHandler.current
    val ctx = LocalContext.current
    val container = LocalAppContainer.current
    val shape = RoundedCornerShape(p.radius.dp)
    // Own messages sit on the right and others' on the left, each inside a bubble capped at 280dp
    // wide.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Column(Modifier.widthIn(max = 280.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            if (!mine) {
                // Others' bubbles carry the sender's avatar + name (tap opens profile).
                Row(
                    Modifier.clickable { onOpenProfile(message.senderId) }.padding(bottom = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar is given no image, only the sender name.
                    BBAvatar(senderName, null, size = 22.dp)
                    Text(senderName, color = p.muted, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Own bubbles use the accent fill, so their text and icons switch to onAccent below to
            // stay readable.
            Box(
                Modifier.clip(shape).background(if (mine) p.accent else p.surface2).border(1.dp, p.border, shape).padding(10.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Attachments — images load via the app's image loader;
                    // other files open externally.
                    message.attachments?.forEach { att ->
                        if (att.isImage) {
                            // Images are fetched through the container's shared image loader. The
                            // size modifier fixes them at 200 by 200dp, and a tap opens the same
                            // file URL through the URI handler.
                            AsyncImage(
                                model = ImageRequest.Builder(ctx).data(fileUrl(att.fileId)).build(),
                                contentDescription = att.name,
                                imageLoader = container.imageLoader,
                                modifier = Modifier.widthIn(max = 200.dp).size(200.dp).clip(RoundedCornerShape(2.dp))
                                    .clickable { uriHandler.openUri(fileUrl(att.fileId)) },
                            )
                        } else {
                            Row(
                                Modifier.clickable { uriHandler.openUri(fileUrl(att.fileId)) },
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Outlined.InsertDriveFile, null, Modifier.size(16.dp), tint = if (mine) p.onAccent else p.accent)
                                // Attachments without a name show a generic label.
                                Text(att.name ?: "Attachment", style = MaterialTheme.typography.bodySmall,
                                    color = if (mine) p.onAccent else p.accent)
                            }
                        }
                    }
                    // Blank bodies are skipped, so a message that only carries attachments shows
                    // no empty text block.
                    if (message.body.isNotBlank()) {
                        RichText(
                            source = message.body,
                            baseColor = if (mine) p.onAccent else p.text,
                            accent = if (mine) p.onAccent else p.accent,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // The edited label appears only when editedAt is set and shows that time through
            // clockTime.
            message.editedAt?.let {
                Text("edited ${clockTime(it)}", style = MaterialTheme.typography.labelSmall, color = p.muted,
                    modifier = Modifier.padding(start = 2.dp, top = 2.dp, end = 2.dp))
            }
        }
    }
}

/** Composer with attach + input + send, plus a staged-attachment strip. */
@Composable
private fun InputBar(
    value: String,
    onValueChange: (String) -> Unit,
    pending: List<MessageAttachment>,
    uploading: Boolean,
    sending: Boolean,
    onAttach: () -> Unit,
    onRemoveAttachment: (MessageAttachment) -> Unit,
    onSend: () -> Unit,
) {
    val p = BB.colors
    Column(
        Modifier.fillMaxWidth().background(p.surface).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The strip also appears while an upload runs with nothing staged yet, so the progress
        // spinner has a place to show.
        if (pending.isNotEmpty() || uploading) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                pending.forEach { att ->
                    Row(
                        Modifier.clip(RoundedCornerShape(p.radius.dp)).background(p.surface2)
                            .border(1.dp, p.border, RoundedCornerShape(p.radius.dp))
                            .padding(start = 8.dp, end = 4.dp, top = 3.dp, bottom = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(att.name ?: "file", style = MaterialTheme.typography.labelSmall, color = p.text)
                        // Removal goes back through onRemoveAttachment, which takes out the first
                        // staged entry equal to this one.
                        Icon(Icons.Outlined.Close, "Remove", Modifier.size(14.dp).clickable { onRemoveAttachment(att) }, tint = p.muted)
                    }
                }
                if (uploading) CircularProgressIndicator(Modifier.size(16.dp), color = p.accent, strokeWidth = 2.dp)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            IconButton(onClick = onAttach) { Icon(Icons.Outlined.AttachFile, "Attach", tint = p.muted) }
            // The field grows up to four lines before it scrolls. The attach and send buttons keep
            // their size because the field takes the remaining width.
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodyLarge,
                placeholder = { Text("Message…", color = p.muted, style = MaterialTheme.typography.bodyMedium) },
                maxLines = 4,
                shape = RoundedCornerShape(p.radius.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = p.text, unfocusedTextColor = p.text,
                    focusedContainerColor = p.bg, unfocusedContainerColor = p.bg, cursorColor = p.accent,
                    focusedBorderColor = p.accent, unfocusedBorderColor = p.border,
                ),
            )
            // Sending needs non-blank text or at least one staged file, and it is blocked while a
            // send is in flight to avoid double submission. For example, a draft of two spaces
            // plus one staged file can be sent, while the same draft alone cannot.
            val canSend = (value.isNotBlank() || pending.isNotEmpty()) && !sending
            IconButton(onClick = onSend, enabled = canSend) {
                // The send icon turns into a spinner while sending.
                if (sending) CircularProgressIndicator(Modifier.size(18.dp), color = p.accent, strokeWidth = 2.dp)
                else Icon(Icons.Outlined.Send, "Send", tint = if (canSend) p.accent else p.muted)
            }
        }
    }
}

/** Best-effort display name for a picked content Uri. */
private fun queryName(ctx: Context, uri: Uri): String {
    // Every failure path returns "upload": a null cursor, a missing name column, an empty cursor,
    // a blank name or any thrown exception.
    return try {
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 when the provider has no display-name column, so the index
            // is checked before moveToFirst reads the only row that is used.
            if (idx >= 0 && c.moveToFirst()) c.getString(idx)?.takeIf { it.isNotBlank() } else null
        } ?: "upload"
    } catch (e: Exception) { "upload" }
}
