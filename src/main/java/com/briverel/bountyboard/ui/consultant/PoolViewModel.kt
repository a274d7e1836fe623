/*
 * Holds the Compose state for a developer pool: it loads the list from the container's repository
 * on creation, filters it by the search query, and reloads after each add or remove succeeds. Any
 * failure ends up in error as the exception message.
 */
package com.briverel.bountyboard.ui.consultant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.PoolDeveloper
import com.briverel.bountyboard.data.net.PoolAddBody
import kotlinx.coroutines.launch

class PoolViewModel(private val container: AppContainer) : ViewModel() {
    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var developers by mutableStateOf<List<PoolDeveloper>>(emptyList())
        private set
    var query by mutableStateOf("")

    // Case-insensitive match of the trimmed query against name or email
    fun filtered(): List<PoolDeveloper> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return developers
        return developers.filter {
            it.name.lowercase().contains(q) || it.email.lowercase().contains(q)
        }
    }

    /**
     * Must stay below the state declarations, because load writes them and property initializers
     * run in source order.
     */
    init { load() }

    fun load() {
        loading = true; error = null
        viewModelScope.launch {
            try {
                val r = container.repo.call { pool() }
                // The list is replaced only on success, so a failed reload keeps the previous
                // list.
                developers = r.developers
            } catch (e: Exception) {
                error = e.message
            } finally {
                loading = false
            }
        }
    }

    fun add(id: String) {
        viewModelScope.launch {
            // load runs only if the action succeeds. A failure sets error and leaves the list as
            // it was.
            try { container.repo.action { addToPool(PoolAddBody(id)) }; load() }
            catch (e: Exception) { error = e.message }
        }
    }

    fun remove(id: String) {
        viewModelScope.launch {
            try { container.repo.action { removeFromPool(id) }; load() }
            catch (e: Exception) { error = e.message }
        }
    }
}
