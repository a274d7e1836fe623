/*
 * Holds Compose-observable state for a consultant board: a loading flag, an error message,
 * customers, tasks, and customer and status filters. Construction starts a load, and changing
 * either filter stores it and reloads. Each load fetches the board through container.repo.call
 * with the current filters and replaces customers and tasks on success. Publishing by id calls the
 * repository, then reloads.
 */
package com.briverel.bountyboard.ui.consultant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.Customer
import com.briverel.bountyboard.data.model.Task
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ConsultantBoardViewModel(private val container: AppContainer) : ViewModel() {
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var customers by mutableStateOf(listOf<Customer>()); private set
    var tasks by mutableStateOf(listOf<Task>()); private set
    var customerId by mutableStateOf<String?>(null); private set
    var status by mutableStateOf<String?>(null); private set

    private var loadJob: Job? = null

    init { load() }

    fun setCustomer(id: String?) { customerId = id; load() }
    fun applyStatus(s: String?) { status = s; load() }

    fun load() {
        loading = true; error = null
        // A new load cancels the one still running, so only the latest filters' result lands and
        // clears loading.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                val r = container.repo.call { consultantBoard(customerId, status) }
                customers = r.customers; tasks = r.tasks
            } catch (e: Exception) { if (isActive) error = e.message } finally { if (isActive) loading = false }
        }
    }

    fun publish(id: String) {
        viewModelScope.launch {
            try {
                container.repo.call { publish(id) }
                load()   // re-read board
            } catch (e: Exception) { error = e.message }
        }
    }

    /**
     * Returns null when the id is not among the loaded customers, including before the first load
     * finishes.
     */
    fun customerName(id: String) = customers.find { it.id == id }?.name
}
