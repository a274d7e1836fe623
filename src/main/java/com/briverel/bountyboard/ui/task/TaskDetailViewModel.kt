/*
 * Holds the observable state for one task's detail screen and runs its network actions. load
 * fetches the task through the repository, then resolveNames looks up display names for the user
 * ids the task mentions and merges them into names. Most user actions go through act, which resets
 * the action flags and launches the request in viewModelScope; patch runs its own flow and sends
 * the loaded task's version. Compose reads the mutableStateOf fields, which only this class
 * writes, apart from three internal setters.
 */
package com.briverel.bountyboard.ui.task

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.Task
import com.briverel.bountyboard.data.net.ChecklistItem
import com.briverel.bountyboard.data.net.DeclineClaimBody
import com.briverel.bountyboard.data.net.ExtendBody
import com.briverel.bountyboard.data.net.ReviewBody
import com.briverel.bountyboard.data.net.TaskPatchBody
import com.briverel.bountyboard.data.net.TimeBody
import kotlinx.coroutines.launch

class TaskDetailViewModel(
    internal val container: AppContainer,
    internal val taskId: String,
) : ViewModel() {

    /**
     * Starts true because init calls load at once, so the first frame shows a loading state.
     */
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var task by mutableStateOf<Task?>(null); private set
    var actionLoading by mutableStateOf(false); private set
    var actionError by mutableStateOf<String?>(null); private set
    var actionInfo by mutableStateOf<String?>(null); private set

    // resolved user id -> name
    var names by mutableStateOf<Map<String, String>>(emptyMap()); private set

    init { load() }

    fun load() {
        // Clearing error first lets a retry hide the old failure, while task is kept, so stale
        // data stays visible during a reload.
        loading = true; error = null
        viewModelScope.launch {
            try {
                val r = container.repo.call { api -> api.task(taskId) }
                task = r.task
                // Names resolve in a separate coroutine, so loading turns false before names
                // arrive.
                resolveNames(r.task)
            } catch (e: Exception) { error = e.message }
            finally { loading = false }
        }
    }

    private fun resolveNames(t: Task) {
        // Collects claimant, comment author, assignee and consultant ids; the set drops
        // duplicates, and the filter removes blank or already resolved ids, so a reload fetches
        // only new people.
        val ids = buildSet {
            t.claimRequests?.forEach { add(it.developerId) }
            t.comments?.forEach { add(it.authorId) }
            t.assignee?.userId?.let { add(it) }
            t.consultantId.ifBlank { null }?.let { add(it) }
        }.filter { it.isNotBlank() && !names.containsKey(it) }
        if (ids.isEmpty()) return
        // Lookups run one after another; a failed lookup leaves that id out, so nameFor shows its
        // short form. The map is assigned once at the end, so readers see all new names together.
        viewModelScope.launch {
            val next = names.toMutableMap()
            for (id in ids) {
                try {
                    next[id] = container.repo.call { api -> api.userCard(id) }.card.name
                } catch (_: Exception) { /* keep fallback */ }
            }
            names = next
        }
    }

    /**
     * An unresolved id shows its last six characters, e.g. "abc123def456" shows as "def456"; a
     * null id shows a dash.
     */
    fun nameFor(id: String?): String = id?.let { names[it] ?: it.takeLast(6) } ?: "—"

    /**
     * Null when the session holds no user.
     */
    val myId: String? get() = container.session.user.value?.id

    /**
     * Clearing both messages up front keeps an earlier action's result from showing beside the new
     * one.
     */
    internal fun act(block: suspend () -> Any?) {
        actionLoading = true; actionError = null; actionInfo = null
        // runAction reloads after success. The reload runs in its own coroutine, so actionLoading
        // clears before fresh data arrives.
        viewModelScope.launch { runAction { block() } }
    }

    internal fun setActionLoading(value: Boolean) { actionLoading = value }
    internal fun setActionError(value: String?) { actionError = value }
    internal fun setActionInfo(value: String?) { actionInfo = value }

    // ---- entry / review flows ----
    fun claim(note: String?) = act { container.repo.action { api -> claimRequest(api, note) } }
    fun withdrawClaim() = act { container.repo.action { api -> api.withdrawClaimRequest(taskId) } }
    fun start() = act { container.repo.action { api -> api.start(taskId) } }
    fun submitReview() = act { container.repo.action { api -> api.submitReviewRequest(taskId) } }
    fun abandon() = act { container.repo.action { api -> abandonRequest(api) } }
    fun comment(body: String) = act { container.repo.call { api -> commentRequest(api, body) } }
    fun logTime(minutes: Int, note: String?) = act { container.repo.call { api -> api.logTime(taskId, TimeBody(minutes, note)) } }

    // ---- management flows ----
    fun approveClaim(devId: String) = act { container.repo.action { api -> approveClaimRequest(api, devId) } }
    fun declineClaim(devId: String) = act { container.repo.action { api -> api.declineClaim(taskId, DeclineClaimBody(devId)) } }
    fun unassign() = act { container.repo.action { api -> api.unassignRequest(taskId) } }
    fun publish() = act { container.repo.call { api -> api.publish(taskId) } }
    fun archive() = act { container.repo.action { api -> archiveRequest(api) } }
    fun subdivide(note: String?, min: Int?, max: Int?) =
        act { subdivideAndReport(min, max, note) }
    fun extend(note: String) = act {
        container.repo.call { api -> api.extend(taskId, ExtendBody(note)) }
        // Runs only if the call returns without throwing, so a failed extension never shows this
        // message.
        actionInfo = "Extension queued."
    }
    fun review(approve: Boolean, note: String?, checklist: List<ChecklistItem>) =
        act { container.repo.action { api -> api.review(taskId, ReviewBody(if (approve) "approve" else "changes", note, checklist)) } }
    fun patch(
        title: String, description: String, acceptanceCriteria: List<String>,
        coefficient: Double, budget: Double, onDone: () -> Unit,
    ) {
        // With no task loaded there is no version to send, so the edit is dropped and no loading
        // or error state changes.
        val v = task?.version ?: return
        actionLoading = true; actionError = null
        viewModelScope.launch {
            try {
                container.repo.call { api ->
                    api.patchTask(taskId, TaskPatchBody(title, description, acceptanceCriteria, coefficient, budget, version = v))
                }
                // load launches its own coroutine, so onDone runs before the refreshed task
                // arrives; if the patch throws, onDone is skipped and the message goes to
                // actionError.
                load(); onDone()
            } catch (e: Exception) {
                actionError = e.message
            } finally { actionLoading = false }
        }
    }

    /**
     * actionLoading is left alone, so dismissing a message does not affect a running action.
     */
    fun clearActionMsg() { actionError = null; actionInfo = null }

    /** Always returns null. */
    fun avatarFor(id: String?): String? = null
}
