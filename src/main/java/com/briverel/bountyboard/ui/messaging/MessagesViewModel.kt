/*
 * Holds the messaging screen's state as Compose-observable properties: the conversation list, user
 * search results, and the action that starts a direct conversation. Each action launches in
 * viewModelScope and goes through container.repo.call. Failures from load and startDm are written
 * to error, while search failures only empty the results.
 */
package com.briverel.bountyboard.ui.messaging

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.ConversationSummary
import com.briverel.bountyboard.data.model.User
import com.briverel.bountyboard.data.net.CreateConversationBody
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MessagesViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Starts true because init begins a load at once, so the first frame shows progress rather
     * than an empty list.
     */
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var conversations by mutableStateOf<List<ConversationSummary>>(emptyList()); private set

    var searchResults by mutableStateOf<List<User>>(emptyList()); private set
    var searching by mutableStateOf(false); private set

    /**
     * Keeps only the latest search, so the next call to search can cancel it.
     */
    private var searchJob: Job? = null

    init { load() }

    fun load() {
        loading = true; error = null
        viewModelScope.launch {
            try {
                conversations = container.repo.call { conversations() }.conversations
            } catch (e: Exception) {
                error = e.message
            } finally { loading = false }
        }
    }

    fun search(q: String) {
        // A blank query clears results without a request; non-blank queries are trimmed only when
        // sent. Either way the search still running is cancelled, so its reply cannot land last.
        searchJob?.cancel()
        if (q.isBlank()) { searchResults = emptyList(); searching = false; return }
        searching = true
        searchJob = viewModelScope.launch {
            // A cancelled job skips both resets, so a superseded search cannot clear the results
            // or the searching flag set by the search that replaced it.
            try { searchResults = container.repo.call { users(q.trim()) }.users }
            catch (_: Exception) { if (isActive) searchResults = emptyList() }
            finally { if (isActive) searching = false }
        }
    }

    /**
     * onDone gets the new conversation id and runs only on success. A failure sets error, which
     * stays set until load clears it on its next run.
     */
    fun startDm(userId: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val r = container.repo.call {
                    createConversation(CreateConversationBody("dm", participantIds = listOf(userId)))
                }
                onDone(r.conversation.id)
            } catch (e: Exception) { error = e.message }
        }
    }
}
