/*
 * Fetches the leaderboard through the container's repository and publishes its items as Compose
 * state with loading and error flags. load() runs at construction and again on each call.
 */
package com.briverel.bountyboard.ui.developer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.LeaderboardEntry
import kotlinx.coroutines.launch

class LeaderboardViewModel(private val container: AppContainer) : ViewModel() {

    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var entries by mutableStateOf<List<LeaderboardEntry>>(emptyList())
        private set

    init { load() }

    fun load() {
        loading = true
        error = null
        viewModelScope.launch {
            try {
                // If leaderboard() or items() throws, the previous entries stay in place. If the
                // exception has no message, error stays null, so only loading going false marks
                // the end.
                entries = container.repo.call { leaderboard() }.items()
            } catch (e: Exception) {
                error = e.message
            } finally {
                loading = false
            }
        }
    }
}
