/*
 * Fetches developer metrics through the container's repository in a coroutine. It exposes the
 * loading flag, the error text and the raw JSON result as Compose state that only this class can
 * set. Construction starts the first load.
 */
package com.briverel.bountyboard.ui.developer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class DeveloperMetricsViewModel(private val container: AppContainer) : ViewModel() {

    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var metrics by mutableStateOf<JsonObject?>(null)
        private set

    init { load() }

    fun load() {
        loading = true
        // The old error is cleared before each attempt, so a retry shows only the latest failure.
        // Metrics keep their old value until a new result arrives.
        error = null
        viewModelScope.launch {
            try {
                metrics = container.repo.call { developerMetrics() }
            } catch (e: Exception) {
                error = e.message
            } finally {
                loading = false
            }
        }
    }
}
