package com.briverel.bountyboard.ui.shared

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.Notification
import com.briverel.bountyboard.data.net.NotificationsReadBody
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class NotificationsViewModel(private val container: AppContainer) : ViewModel() {
    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var notifications by mutableStateOf<List<Notification>>(emptyList())
        private set
    var unread by mutableStateOf(0L)
        private set
    var unreadOnly by mutableStateOf(false)
        private set

    private var loadJob: Job? = null

    init {
        load()
    }

    fun toggleUnreadOnly() {
        unreadOnly = !unreadOnly
        load()
    }

    fun load() {
        loading = true
        error = null
        // A new load cancels the one still running, so an older reply cannot land last.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                val r = container.repo.call {
                    notifications(unread = if (unreadOnly) true else null, limit = 50)
                }
                notifications = r.notifications
                unread = r.unread
            } catch (e: Exception) {
                if (isActive) error = e.message
            } finally {
                if (isActive) loading = false
            }
        }
    }

    fun markRead(ids: List<String>, onChanged: () -> Unit) {
        viewModelScope.launch {
            try {
                container.repo.call { markNotificationsRead(NotificationsReadBody(ids)) }
                load()
                onChanged()
            } catch (e: Exception) {
                error = e.message
            }
        }
    }
}
