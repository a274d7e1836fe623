package com.briverel.bountyboard.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Shell state: the bell's unread count and the light/dark toggle. */
class ShellViewModel(private val container: AppContainer) : ViewModel() {
    private val _unread = MutableStateFlow(0L)
    val unread: StateFlow<Long> = _unread.asStateFlow()

    // The model belongs to the activity, which outlives a sign-out: each signed-in user gets their own count.
    init {
        viewModelScope.launch {
            container.session.user.map { it?.id }.distinctUntilChanged().collect { id ->
                _unread.value = 0
                if (id != null) refreshUnread()
            }
        }
    }

    /** Re-reads the unread notification count; a failure keeps the last count. */
    fun refreshUnread() {
        viewModelScope.launch {
            try {
                _unread.value = container.repo.call { notifications(unread = true, limit = 1) }.unread
            } catch (_: Exception) {
            }
        }
    }

    /** Flips between light and dark from [current]; the stored theme restyles the app. */
    fun toggleTheme(current: String) {
        viewModelScope.launch {
            container.settings.setTheme(if (current == "dark") "light" else "dark")
        }
    }
}
