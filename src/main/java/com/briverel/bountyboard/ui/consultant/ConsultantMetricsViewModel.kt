/*
 * Fetches consultant metrics as a JSON object through container.repo.call and exposes loading,
 * error and data as Compose state for a screen to read. A fetch starts on construction, and load
 * can be called again to retry.
 */
package com.briverel.bountyboard.ui.consultant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class ConsultantMetricsViewModel(private val container: AppContainer) : ViewModel() {

    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var data by mutableStateOf<JsonObject?>(null)
        private set

    init { load() }

    fun load() {
        // Clearing error first keeps a retry from showing the old message, while data is kept, so
        // earlier results stay visible during a reload.
        loading = true; error = null
        viewModelScope.launch {
            try {
                data = container.repo.call { consultantMetrics() }
            } catch (e: Exception) {
                // This holds the exception's message, which can be null.
                error = e.message
            } finally {
                // Runs on both success and failure, so loading never stays true after a finished
                // call.
                loading = false
            }
        }
    }
}
