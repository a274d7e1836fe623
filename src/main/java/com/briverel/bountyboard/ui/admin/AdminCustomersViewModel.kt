/*
 * Holds Compose-observable state for an admin customer list and runs its repository calls in
 * viewModelScope. load fetches the list, optionally with archived customers, and runs at
 * construction, after each archived toggle and after each successful delete. syncNow and delete
 * report through actionError and actionInfo, so an action's failure never overwrites the list's
 * own error.
 */
package com.briverel.bountyboard.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.Customer
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Admin customer list with per-customer sync and delete actions.
 */
class AdminCustomersViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Starts true because init launches a load right away.
     */
    var loading: Boolean by mutableStateOf(true)
        private set
    var error: String? by mutableStateOf(null)
        private set
    var customers: List<Customer> by mutableStateOf(emptyList())
        private set

    var actionError: String? by mutableStateOf(null)
        private set
    var actionInfo: String? by mutableStateOf(null)
        private set

    var includeArchived: Boolean by mutableStateOf(false)
        private set

    private var loadJob: Job? = null

    init {
        load()
    }

    fun toggleArchived() {
        // Flipped before load so the new request reads the updated flag.
        includeArchived = !includeArchived
        load()
    }

    fun load() {
        loading = true
        error = null
        // A new load cancels the one still running, so an older reply cannot land last.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                // Archived customers are only requested explicitly; otherwise the parameter is omitted.
                val r = container.repo.call { it.adminCustomers(if (includeArchived) true else null) }
                customers = r.customers
            } catch (e: Exception) {
                // A load superseded by a newer one is cancelled and throws a
                // CancellationException, which this catch also receives; the isActive checks keep
                // it from setting error or clearing loading that the newer load owns.
                if (isActive) error = e.message
            } finally {
                if (isActive) loading = false
            }
        }
    }

    fun syncNow(id: String) {
        // Both messages are cleared so only this action's outcome shows; earlier actions are not
        // cancelled, so whichever finishes last sets the message.
        actionError = null
        actionInfo = null
        viewModelScope.launch {
            try {
                container.repo.action { adminSyncNow(id) }
                actionInfo = "Sync queued"
            } catch (e: Exception) {
                actionError = e.message
            }
        }
    }

    fun delete(id: String) {
        actionError = null
        actionInfo = null
        viewModelScope.launch {
            try {
                container.repo.action { adminDeleteCustomer(id) }
                // Reloading drops the deleted customer from the list and cancels any load still
                // running.
                load()
            } catch (e: Exception) {
                actionError = e.message
            }
        }
    }
}
