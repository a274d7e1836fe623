/*
 * Holds the boot flag the root screen waits on, and on creation fetches the current user to fill
 * or clear the session.
 */
package com.briverel.bountyboard.ui.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import kotlinx.coroutines.launch

class RootViewModel(private val container: AppContainer) : ViewModel() {
    var booted by mutableStateOf(false)
        private set

    fun bootstrap() {
        viewModelScope.launch {
            try {
                val me = container.repo.call { me() }
                container.session.setSession(me.user, me.mustChangePassword, me.oidcEnabled)
            } catch (_: Exception) {
                // Any failed call clears the session, so the root falls through to the auth flow.
                container.session.clear()
            } finally {
                // Set in finally so loading ends on success and failure alike.
                booted = true
            }
        }
    }

    /**
     * Placed after booted so that state exists before bootstrap writes it.
     */
    init {
        bootstrap()
    }
}
