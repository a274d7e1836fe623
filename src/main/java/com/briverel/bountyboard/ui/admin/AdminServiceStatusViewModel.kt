/*
 * Holds the loading flag, error and status of the service status screen as Compose state. It
 * fetches once on construction and again on each load call.
 */
package com.briverel.bountyboard.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.briverel.bountyboard.data.AppContainer
import com.google.gson.JsonObject

import kotlinx.coroutines.launch

class AdminServiceStatusViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Starts true because init launches the first fetch immediately.
     */
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var status by mutableStateOf<JsonObject?>(null); private set
    init { load() }
    fun load() {
        loading = true; error = null
        viewModelScope.launch {
            // On failure the previous status is kept and error holds the exception message. The
            // finally block clears loading on both paths.
            try { status = container.repo.call { adminServiceStatus() } } catch (e: Exception) { error = e.message } finally { loading = false }
        }
    }
}
