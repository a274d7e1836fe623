/*
 * Holds a paged audit log for Compose. load fetches the first page and replaces both the entries
 * and the cursor, while loadMore appends the page found at nextCursor. The two methods share
 * moreJob, so a reload cancels any append still in flight. loading and loadingMore are separate
 * flags for the two kinds of fetch.
 */
package com.briverel.bountyboard.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.AuditEntry

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AdminAuditViewModel(private val container: AppContainer) : ViewModel() {
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var entries by mutableStateOf<List<AuditEntry>>(emptyList()); private set
    var nextCursor by mutableStateOf<String?>(null); private set
    var loadingMore by mutableStateOf(false); private set

    /**
     * Only the most recent loadMore coroutine is kept here, so that load can cancel it.
     */
    private var moreJob: Job? = null

    init { load() }

    fun load() {
        loading = true; error = null
        // A page still being fetched belongs to the list this load replaces.
        moreJob?.cancel()
        viewModelScope.launch {
            try {
                val r = container.repo.call { adminAuditLog() }
                entries = r.entries; nextCursor = r.nextCursor
            } catch (e: Exception) { error = e.message } finally { loading = false }
        }
    }

    fun loadMore() {
        // A null cursor means there is no further page, so nothing is fetched.
        val cur = nextCursor ?: return
        // Prevents a second request for the same cursor while one is still running.
        if (loadingMore) return
        loadingMore = true
        moreJob = viewModelScope.launch {
            try {
                val r = container.repo.call { adminAuditLog(cursor = cur) }
                // Appends instead of replacing, so 20 entries plus a 10-entry page gives 30.
                entries = entries + r.entries
                nextCursor = r.nextCursor
            } catch (e: Exception) { if (isActive) error = e.message } finally { loadingMore = false }
        }
    }
}
