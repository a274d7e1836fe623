/*
 * Holds the developer board's state as Compose-observable properties and fetches it through the
 * container's repository. Changing customer or sort reloads at once, while query and minBounty
 * only take effect on the next load. Claiming posts the claim, starts a reload and reports the
 * outcome to the caller.
 */
package com.briverel.bountyboard.ui.developer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.CustomerRef
import com.briverel.bountyboard.data.model.Task
import com.briverel.bountyboard.data.net.ClaimBody
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BoardViewModel(private val container: AppContainer) : ViewModel() {
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var tasks by mutableStateOf<List<Task>>(emptyList()); private set
    var customers by mutableStateOf<List<CustomerRef>>(emptyList()); private set

    var query by mutableStateOf("")
    var customerId by mutableStateOf<String?>(null); private set
    var minBounty by mutableStateOf("")
    var sortByBounty by mutableStateOf(false); private set

    /**
     * Only the latest board fetch is kept, so load can cancel it.
     */
    private var loadJob: Job? = null

    init { load() }

    fun setCustomer(id: String?) { customerId = id; load() }
    fun setSort(byBounty: Boolean) { sortByBounty = byBounty; load() }

    fun load() {
        loading = true; error = null
        // A new load cancels the one still running, so an older reply cannot land last.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // If this fetch is cancelled, the isActive checks below stop it from setting error or
            // clearing loading, which now belong to the newer fetch.
            try {
                // Unparseable text such as "abc" becomes null, so no minimum is sent.
                val min = minBounty.toDoubleOrNull()
                val r = container.repo.call {
                    it.board(customerId, query.takeIf { q -> q.isNotBlank() }, min, if (sortByBounty) "bounty" else null)
                }
                tasks = r.tasks
                customers = r.customers
            } catch (e: Exception) { if (isActive) error = e.message }
            finally { if (isActive) loading = false }
        }
    }

    fun claim(taskId: String, note: String?, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                container.repo.action { it.claim(taskId, ClaimBody(note?.takeIf { n -> n.isNotBlank() })) }
                // load only starts the refresh, so onDone runs before the new list arrives; null
                // means success, otherwise the exception message is passed.
                load()
                onDone(null)
            } catch (e: Exception) { onDone(e.message) }
        }
    }

    /**
     * Null when the id is not among the customers from the last load.
     */
    fun customerName(id: String) = customers.firstOrNull { it.id == id }?.name
}
