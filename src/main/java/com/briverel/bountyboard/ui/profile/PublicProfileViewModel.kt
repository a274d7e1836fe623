/*
 * Loads one member's public profile card at construction and opens a direct conversation with that
 * member, passing the new conversation id to a callback.
 */
package com.briverel.bountyboard.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.UserCard
import com.briverel.bountyboard.data.net.CreateConversationBody

import kotlinx.coroutines.launch

/** Profil public d'un membre (carte d'identité) + ouverture de DM. */
class PublicProfileViewModel(
    private val container: AppContainer,
    private val userId: String,
) : ViewModel() {

    /**
     * Starts true because init fetches at once; finally clears it whether the fetch succeeds or
     * throws.
     */
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var card by mutableStateOf<UserCard?>(null); private set

    init { load() }

    fun load() {
        loading = true; error = null
        viewModelScope.launch {
            // On failure card keeps its previous value, so a failed reload still shows the last
            // card.
            try { card = container.repo.call { it.userCard(userId) }.card }
            catch (e: Exception) { error = e.message }
            finally { loading = false }
        }
    }

    /** Ouvre un DM avec l'utilisateur. */
    fun startDm(onDone: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val r = container.repo.call { it.createConversation(CreateConversationBody("dm", participantIds = listOf(userId))) }
                // Runs only on success; a failure sets the same error field load uses.
                onDone(r.conversation.id)
            } catch (e: Exception) { error = e.message }
        }
    }
}
