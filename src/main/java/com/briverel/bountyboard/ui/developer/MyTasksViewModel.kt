/*
 * Holds the developer's task list as Compose state, fetching it through the repository when
 * created and again on each load() call, with loading and error flags set around every request.
 */
package com.briverel.bountyboard.ui.developer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.Task
import kotlinx.coroutines.launch

class MyTasksViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Starts true because init launches a fetch right away.
     */
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var tasks by mutableStateOf<List<Task>>(emptyList()); private set

    init { load() }

    fun load() {
        // Earlier tasks stay visible while reloading; only the old error is cleared.
        loading = true; error = null
        viewModelScope.launch {
            // On failure tasks keep their previous value, and error stays null if the exception
            // has no message.
            try { tasks = container.repo.call { myTasks() }.tasks }
            catch (e: Exception) { error = e.message }
            finally { loading = false }
        }
    }
}
