/*
 * Renders the detail screen for one task. It gets a view model for the task from the app container
 * and reads the signed-in user, then uses the user's roles and the task's status to build the list
 * of action buttons. It lays the task's sections out in one scrolling column. Each action either
 * calls the view model directly or sets the local dialog state; the dialog block then shows the
 * matching dialog, and that dialog's confirm handler calls the view model and clears the state.
 * MetaStat, SectionCard and LinkRow are small layout helpers.
 */
package com.briverel.bountyboard.ui.task

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.ConfirmDialog
import com.briverel.bountyboard.ui.components.MessageBox
import com.briverel.bountyboard.ui.components.MessageKind
import com.briverel.bountyboard.ui.components.NoteDialog
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.theme.BB

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TaskDetailScreen(taskId: String, onBack: () -> Unit, onOpenProfile: (String) -> Unit) {
    val container = LocalAppContainer.current
    // The key "task_$taskId" gives each task id its own view model instance in the store. Without
    // it, every task opened from the same owner would share the first instance, which was built
    // with the first taskId.
    val vm: TaskDetailViewModel = viewModel(
        key = "task_$taskId",
        factory = viewModelFactory { initializer { TaskDetailViewModel(container, taskId) } },
    )
    val me by container.session.user.collectAsStateWithLifecycle()
    val p = BB.colors
    val uriHandler = LocalUriHandler.current
    // Null means no dialog is open. The action lambdas are the only code that opens a dialog, and
    // each dialog's dismiss or confirm handler closes it again.
    var dialog by remember { mutableStateOf<TaskDialog?>(null) }

    // ScreenState covers the loading and error states, and its retry reloads through vm.load().
    // The block below runs once content can be shown.
    ScreenState(vm.loading, vm.error, onRetry = { vm.load() }) {
        // If there is still no task, the content lambda returns early and renders nothing.
        val task = vm.task ?: return@ScreenState
        val myId = me?.id
        // Admins get the same action set as consultants. A user who holds both the developer and
        // consultant roles gets both sets, with the developer actions first.
        val isCons = me?.roles?.consultant == true || me?.roles?.admin == true
        val isDev = me?.roles?.developer == true
        // Only a human assignee whose userId equals the current user's id counts, so tasks
        // assigned to an AI never show the assignee actions.
        val isAssignee = task.assignee?.kind == "human" && task.assignee?.userId == myId
        // The comparison with true turns a null claimRequests list into false instead of null.
        val claimedByMe = task.claimRequests?.any { it.developerId == myId } == true

        // The order of the add calls sets the order of the buttons. Comment is added
        // unconditionally and last. For example, a developer who is not a consultant, viewing a
        // published task they have not claimed, sees "Request assignment" and then "Comment".
        val actions = buildList<Pair<String, () -> Unit>> {
            if (isDev) {
                if (task.status == "published" && !claimedByMe) add("Request assignment" to { dialog = TaskDialog.Claim })
                // claimedByMe makes claim and withdraw mutually exclusive. Withdraw is also
                // offered in "claim_requested", while a new request is offered only on
                // "published".
                if ((task.status == "published" || task.status == "claim_requested") && claimedByMe)
                    add("Withdraw claim" to { dialog = TaskDialog.Withdraw })
                if (isAssignee && task.status == "assigned") add("Start work" to { vm.start() })
                // Resuming after requested changes calls the same vm.start() as the first start.
                if (isAssignee && task.status == "changes_requested") add("Resume work" to { vm.start() })
                // For an assignee on an "in_progress" task the buttons are "Submit for review",
                // "Abandon", "Log time" and "Comment", in that order.
                if (isAssignee && task.status == "in_progress") {
                    add("Submit for review" to { vm.submitReview() })
                    add("Abandon" to { dialog = TaskDialog.Abandon })
                }
                if (isAssignee && task.status in listOf("assigned", "in_progress", "changes_requested"))
                    add("Log time" to { dialog = TaskDialog.Time })
            }
            if (isCons) {
                // For an "atomized" task a consultant sees Subdivide, Extend, Publish, Edit,
                // Archive and Comment.
                if (task.status in listOf("imported", "atomized")) {
                    add("Subdivide" to { dialog = TaskDialog.Subdivide })
                    add("Extend" to { dialog = TaskDialog.Extend })
                }
                if (task.status == "atomized") add("Publish" to { vm.publish() })
                if (task.status in listOf("published", "claim_requested")) add("Assign to AI" to { dialog = TaskDialog.AssignAi })
                if (task.status in listOf("assigned", "in_progress", "changes_requested"))
                    add("Unassign" to { dialog = TaskDialog.Unassign })
                if (task.status == "in_review") add("Review" to { dialog = TaskDialog.Review })
                // Edit is hidden for approved and archived tasks, while Archive is hidden only
                // once the task is archived.
                if (task.status !in listOf("approved", "archived")) add("Edit" to { dialog = TaskDialog.Edit })
                if (task.status != "archived") add("Archive" to { dialog = TaskDialog.Archive })
            }
            add("Comment" to { dialog = TaskDialog.Comment })
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Hero card with the task header.
            BBCard(modifier = Modifier.fillMaxWidth(), topStrip = true) {
                TaskDetailContent(
                    task = task,
                    p = p,
                    uriHandler = uriHandler,
                    model = vm,
                )
            }

            // The error and info messages are independent, so both boxes can appear at the same
            // time.
            vm.actionError?.let { MessageBox(it, MessageKind.Error) }
            vm.actionInfo?.let { MessageBox(it, MessageKind.Ok) }

            if (actions.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) { actions.forEach { (label, onClick) -> BBButton(label, onClick, style = BBButtonStyle.Default, small = true) } }
            }

            if (task.description.isNotBlank()) SectionCard("Description") { TaskDescription(task.description) }
            // takeIf turns an empty list into null, so the section is skipped when the list is
            // null or empty. The claim, time-log and timeline sections use the same pattern.
            task.acceptanceCriteria?.takeIf { it.isNotEmpty() }?.let {
                SectionCard("Acceptance criteria") { TaskAcceptanceCriteria(it, p).Content() }
            }
            if (!task.attachments.isNullOrEmpty() || !task.links.isNullOrEmpty()) {
                SectionCard("Attachments & links") {
                    TaskAttachmentsAndLinks(task, container, uriHandler).Content()
                }
            }
            task.claimRequests?.takeIf { it.isNotEmpty() }?.let { claims ->
                SectionCard("Claim requests (${claims.size})") {
                    ClaimRequestList(claims, p, isCons, task, onOpenProfile, myId, vm)
                }
            }
            // The comments section is always shown, with a count of 0 when the list is null, so
            // users can still reach the comment dialog.
            SectionCard("Comments (${task.comments?.size ?: 0})") {
                CommentList(task, p, vm, onComment = { dialog = TaskDialog.Comment })
            }
            task.timeLog?.takeIf { it.isNotEmpty() }?.let { log -> SectionCard("Time log") { TaskDetailLogs(log, p) } }
            task.timeline?.takeIf { it.isNotEmpty() }?.let { tl -> SectionCard("Timeline") { TimelineList(tl, p) } }

            Spacer(Modifier.height(40.dp))
        }

        // ---- Dialogs ----
        when (dialog) {
            null -> Unit
            // A blank pitch is sent as null rather than as an empty string.
            TaskDialog.Claim -> NoteDialog("Request assignment", "Pitch note (optional)", "Request",
                onDismiss = { dialog = null }, message = "Optionally add a pitch.", onConfirm = { vm.claim(it.ifBlank { null }); dialog = null })
            TaskDialog.Withdraw -> ConfirmDialog("Withdraw claim", "Remove your assignment request from this task?", "Withdraw",
                onDismiss = { dialog = null }, onConfirm = { vm.withdrawClaim(); dialog = null })
            TaskDialog.Abandon -> ConfirmDialog("Abandon task", "Return this task to the board? Your progress note stays in the timeline.", "Abandon", danger = true,
                onDismiss = { dialog = null }, onConfirm = { vm.abandon(); dialog = null })
            TaskDialog.Comment -> NoteDialog("Add comment", "Comment", "Post",
                onDismiss = { dialog = null }, message = "Mention teammates with @name.", required = true, onConfirm = { vm.comment(it); dialog = null })
            // Like the other dialogs, it closes right after handing its values to the view model,
            // without waiting for that call to finish.
            TaskDialog.Time -> TimeDialog(onDismiss = { dialog = null }, onConfirm = { minutes, note -> vm.logTime(minutes, note); dialog = null })
            TaskDialog.Subdivide -> SubdivideDialog(onDismiss = { dialog = null }, onConfirm = { note, min, max -> vm.subdivide(note, min, max); dialog = null })
            TaskDialog.Extend -> NoteDialog("Extend task", "Extension note", "Extend",
                onDismiss = { dialog = null }, message = "Describe the parallel task to create.", required = true, onConfirm = { vm.extend(it); dialog = null })
            TaskDialog.AssignAi -> AssignAiDialog(onDismiss = { dialog = null }, onConfirm = { repo, branch, instructions -> vm.assignAi(repo, branch, instructions); dialog = null })
            TaskDialog.Unassign -> ConfirmDialog("Unassign task", "Return this task to the board?", "Unassign", danger = true,
                onDismiss = { dialog = null }, onConfirm = { vm.unassign(); dialog = null })
            TaskDialog.Archive -> ConfirmDialog("Archive task", "Archive this task? It will leave all active boards.", "Archive", danger = true,
                onDismiss = { dialog = null }, onConfirm = { vm.archive(); dialog = null })
            TaskDialog.Review -> ReviewDialog(task, onDismiss = { dialog = null }, onConfirm = { approve, note, checklist -> vm.review(approve, note, checklist); dialog = null })
            // Edit is the one dialog that does not close itself. It stays open until vm.patch
            // invokes the trailing lambda that clears the state.
            TaskDialog.Edit -> EditTaskDialog(task, onDismiss = { dialog = null }, onConfirm = { title, description, criteria, coefficient, budget -> vm.patch(title, description, criteria, coefficient, budget) { dialog = null } })
        }
    }
}

@Composable
internal fun MetaStat(label: String, value: String) {
    val p = BB.colors
    Column {
        SectionLabel(label)
        Text(value, color = p.text, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun SectionCard(title: String, content: @Composable () -> Unit) {
    BBCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionLabel(title)
            content()
        }
    }
}

/** A clickable row with a leading icon, an accent label and an open-in-new glyph. */
@Composable
internal fun LinkRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    val p = BB.colors
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Both icons pass a null content description because they are decorative; the text label
        // carries the meaning.
        Icon(icon, null, Modifier.size(16.dp), tint = p.accent)
        // weight(1f) lets the label take the remaining width, which keeps the trailing glyph at
        // the row's end. maxLines = 1 keeps long labels from wrapping.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = p.accent, maxLines = 1)
        Icon(Icons.Outlined.OpenInNew, null, Modifier.size(14.dp), tint = p.muted)
    }
}
