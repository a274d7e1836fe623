/*
 * Backs a customer add/edit form with Compose state that the screen reads and only this view model
 * writes. Construction loads the consultant list and, when editing, the stored customer. The id
 * "new" switches each call between create and update endpoints. Testing and saving run separately
 * in viewModelScope, each with its own busy flag and message.
 */
package com.briverel.bountyboard.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.Customer
import com.briverel.bountyboard.data.model.User
import com.briverel.bountyboard.data.net.CustomerBody
import kotlinx.coroutines.launch

/** Single form for add + edit. */
class CustomerEditViewModel(private val container: AppContainer, val customerId: String) :
    ViewModel() {
    val isNew = customerId == "new"
    /**
     * Starts false in add mode, so the form shows while consultants are still loading.
     */
    var loading by mutableStateOf(!isNew); private set
    var error by mutableStateOf<String?>(null); private set
    var consultants by mutableStateOf<List<User>>(emptyList()); private set
    var existing by mutableStateOf<Customer?>(null); private set
    var saving by mutableStateOf(false); private set
    var actionError by mutableStateOf<String?>(null); private set
    var testing by mutableStateOf(false); private set
    var testMessage by mutableStateOf<String?>(null); private set
    var testOk by mutableStateOf(false); private set

    init { load() }

    fun load() {
        loading = !isNew; error = null
        viewModelScope.launch {
            try {
                consultants = container.repo.call { adminUsers(role = "consultant") }.users
                // Runs only if the consultant fetch succeeded; an earlier failure leaves existing
                // null and sets error instead.
                if (!isNew) existing = container.repo.call { adminCustomer(customerId) }.customer
            } catch (e: Exception) {
                error = e.message
            } finally {
                loading = false
            }
        }
    }

    fun testConnection(body: CustomerBody) {
        testing = true; testMessage = null
        viewModelScope.launch {
            try {
                // A new customer has no stored id, so the unsaved form body is tested; an existing
                // one is tested by id and body is ignored.
                val r = if (isNew) container.repo.call { adminTestConnectionNew(body) }
                else container.repo.call { adminTestConnection(customerId) }
                testOk = r.ok
                testMessage = if (r.ok) "Connected in ${r.latencyMs}ms" else (r.error ?: "Connection failed")
            } catch (e: Exception) {
                testOk = false; testMessage = e.message
            } finally {
                testing = false
            }
        }
    }

    fun save(body: CustomerBody, onDone: () -> Unit) {
        saving = true; actionError = null
        viewModelScope.launch {
            try {
                if (isNew) container.repo.call { adminCreateCustomer(body) }
                else container.repo.call { adminPatchCustomer(customerId, body) }
                // Runs only after a successful create or patch; on failure the form stays open
                // with actionError set.
                onDone()
            } catch (e: Exception) {
                actionError = e.message
            } finally {
                saving = false
            }
        }
    }
}
