/*
 * Holds one conversation's messages, sender display names and loading, error and sending flags as
 * Compose state. On creation it loads the latest page of 50 messages and keeps collecting live
 * chat messages, merging and marking read only those for this conversation. Sender ids from every
 * path go to resolveNames, which fills a private cache and republishes it as names. uploadFile
 * hands back an attachment through a callback; send posts the message and then reloads the page
 * instead of appending locally.
 */
package com.briverel.bountyboard.ui.messaging

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.Message
import com.briverel.bountyboard.data.model.MessageAttachment
import com.briverel.bountyboard.data.net.SendMessageBody
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class ConversationViewModel(private val container: AppContainer, private val conversationId: String) : ViewModel() {
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var sending by mutableStateOf(false); private set
    var messages by mutableStateOf<List<Message>>(emptyList()); private set
    /**
     * Filled inside coroutines and copied into names once per batch of lookups, so the UI updates
     * once per batch rather than once per id.
     */
    private val nameCache = mutableMapOf<String, String>()
    var names by mutableStateOf<Map<String, String>>(emptyMap()); private set

    init {
        load()
        viewModelScope.launch { container.live.chatMessages.collect { m -> if (m.conversationId == conversationId) { mergeMessage(m); markRead() } } }
    }

    private fun mergeMessage(m: Message) {
        // A live event for a message already fetched by load or send is ignored here; re-sorting
        // by id places a new one in id order, not arrival order.
        if (messages.any { it.id == m.id }) return
        messages = (messages + m).sortedBy { it.id }
        resolveNames(setOf(m.senderId))
    }

    fun load() {
        loading = true; error = null
        viewModelScope.launch {
            try {
                val r = container.repo.call { messages(conversationId, null, 50) }
                messages = r.messages.sortedBy { it.id }
                resolveNames(messages.map { it.senderId }.toSet())
                markRead()
            } catch (e: Exception) { error = e.message } finally { loading = false }
        }
    }

    private fun resolveNames(ids: Set<String>) {
        // Blank ids and cached ids are skipped. Failures and blank names both store "User", so a
        // failed id is not looked up again.
        val missing = ids.filter { it.isNotBlank() && !nameCache.containsKey(it) }
        if (missing.isEmpty()) return
        viewModelScope.launch {
            for (id in missing) {
                try { nameCache[id] = container.repo.call { userCard(id) }.card.name.ifBlank { "User" } }
                catch (e: Exception) { nameCache[id] = "User" }
            }
            names = nameCache.toMap()
        }
    }

    /**
     * Returns "User" while a lookup is still pending.
     */
    fun nameFor(id: String): String = names[id] ?: "User"

    fun markRead() {
        viewModelScope.launch { try { container.repo.call { markConversationRead(conversationId) } } catch (e: Exception) { /* non-fatal */ } }
    }

    fun uploadFile(bytes: ByteArray, name: String, mime: String, onDone: (MessageAttachment?) -> Unit) {
        viewModelScope.launch {
            try {
                val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
                val part = MultipartBody.Part.createFormData("file", name, body)
                val r = container.repo.call { uploadFile(part, null) }
                onDone(MessageAttachment(r.fileId, r.name, r.mimeType, r.size, r.isImage))
            } catch (e: Exception) { error = e.message; onDone(null) }
        }
    }

    fun send(text: String, attachments: List<String>, onSent: () -> Unit) {
        // Text is trimmed only when sent, so whitespace plus an attachment sends empty text.
        if (text.isBlank() && attachments.isEmpty()) return
        sending = true
        viewModelScope.launch {
            try {
                container.repo.call { sendMessage(conversationId, SendMessageBody(text.trim(), attachments)) }
                // Replacing the list with the newest 50 drops any older messages that were shown
                // before.
                val r = container.repo.call { messages(conversationId, null, 50) }
                messages = r.messages.sortedBy { it.id }
                resolveNames(messages.map { it.senderId }.toSet())
                onSent()
            } catch (e: Exception) { error = e.message } finally { sending = false }
        }
    }
}
