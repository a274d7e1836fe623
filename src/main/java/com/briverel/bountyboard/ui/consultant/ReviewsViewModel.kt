/*
 * Fetches the review task list through the container's repository and exposes loading, error and
 * task state for Compose to observe; init starts the first fetch, and calling load again
 * refreshes.
 */
package com.briverel.bountyboard.ui.consultant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.Task
import kotlinx.coroutines.launch

class ReviewsViewModel(private val container: AppContainer) : ViewModel() {
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var tasks by mutableStateOf<List<Task>>(emptyList()); private set
    init { load() }
    fun load() {
        loading = true; error = null
        viewModelScope.launch {
            try {
                val res = container.repo.call { reviews() }
                // Tasks change only on success, so a failed reload leaves the previous list in
                // place next to the error.
                tasks = res.tasks
            } catch (e: Exception) { error = e.message } finally { loading = false }
        }
    }
}
