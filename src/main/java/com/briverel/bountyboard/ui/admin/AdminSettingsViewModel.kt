/*
 * Holds admin settings as a Gson JsonObject in Compose state, fetching them when created and
 * replacing them with the server's reply after each save. Fetching and saving keep separate flags,
 * so a failed save leaves the loaded settings and the load error untouched. Both run in
 * viewModelScope and clear their busy flag in finally, on success or failure.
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

class AdminSettingsViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Starts true because init calls load at once.
     */
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var settings by mutableStateOf<JsonObject?>(null); private set

    var saving by mutableStateOf(false); private set
    var actionError by mutableStateOf<String?>(null); private set
    var savedOk by mutableStateOf(false); private set

    init { load() }

    fun load() {
        loading = true; error = null
        viewModelScope.launch {
            try {
                settings = container.repo.call { adminSettings() }
            } catch (e: Exception) {
                error = e.message
            } finally {
                loading = false
            }
        }
    }

    fun save(edited: Map<String, Any>) {
        // savedOk is cleared first so an earlier success isn't shown while this save runs.
        saving = true; actionError = null; savedOk = false
        viewModelScope.launch {
            try {
                // A Map serializes to a JSON object, so this gives the patch body; a failure here
                // lands in actionError like a network error.
                val body = container.gson.toJsonTree(edited).asJsonObject
                // Settings take the server's reply, not the edited map.
                settings = container.repo.call { adminPatchSettings(body) }
                savedOk = true
            } catch (e: Exception) {
                actionError = e.message
            } finally {
                saving = false
            }
        }
    }
}
