/*
 * Holds Compose-observable state for an admin screen listing users and keeps it in step with the
 * backend through the container's repo. A load runs at construction, after each role change, and
 * after each successful save or delete. The query is set from outside and is only read when a load
 * starts. Save and delete failures go to actionError, separate from the list's error.
 */
package com.briverel.bountyboard.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.User
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AdminUsersViewModel(private val container: AppContainer) : ViewModel() {
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var users by mutableStateOf<List<User>>(emptyList()); private set
    var actionError by mutableStateOf<String?>(null); private set

    var query by mutableStateOf("")
    /**
     * Role can only change through applyRole, which always reloads with the new filter.
     */
    var role by mutableStateOf<String?>(null); private set

    private var loadJob: Job? = null

    init { load() }

    fun applyRole(r: String?) {
        role = r
        load()
    }

    fun load() {
        loading = true; error = null
        // A new load cancels the one still running, so an older reply cannot land last.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                // A blank query is sent as null, so whitespace alone never filters the list.
                val r = container.repo.call { it.adminUsers(query.ifBlank { null }, role) }
                users = r.users
            } catch (e: Exception) {
                // A cancelled job sees isActive false, so it leaves error and loading to the newer
                // load.
                if (isActive) error = e.message
            } finally {
                if (isActive) loading = false
            }
        }
    }

    fun save(id: String, name: String, admin: Boolean, consultant: Boolean, developer: Boolean, disabled: Boolean, forcePasswordReset: Boolean, onDone: () -> Unit) {
        actionError = null
        viewModelScope.launch {
            try {
                // Roles go as a nested object of three booleans, beside the top-level name and
                // flags.
                val body = container.gson.toJsonTree(mapOf(
                    "name" to name,
                    "roles" to mapOf("admin" to admin, "consultant" to consultant, "developer" to developer),
                    "disabled" to disabled,
                    "forcePasswordReset" to forcePasswordReset
                )).asJsonObject
                container.repo.call { it.adminPatchUser(id, body) }
                // Load starts its own job and is not awaited, so onDone runs before the refreshed
                // list arrives.
                load()
                onDone()
            } catch (e: Exception) {
                actionError = e.message
            }
        }
    }

    fun delete(id: String, onDone: () -> Unit) {
        actionError = null
        viewModelScope.launch {
            try {
                container.repo.action { it.adminDeleteUser(id) }
                load()
                onDone()
            } catch (e: Exception) {
                actionError = e.message
            }
        }
    }
}
