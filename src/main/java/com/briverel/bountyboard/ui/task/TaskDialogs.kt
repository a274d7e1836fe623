/*
 * Five Compose alert dialogs collect input for task actions: logging time, AI subdivision,
 * assignment to an AI performer, reviewing a submission and editing a task. Each dialog keeps its
 * field values in remembered state of its own. It passes them to the caller only through onConfirm
 * when the confirm button is pressed, while Cancel or an outside tap calls onDismiss with nothing.
 * Before that hand-off, most dialogs tidy the input: some fields accept digits only, blank notes
 * become null, and criteria text is split per line. None holds a visibility flag, so the caller
 * decides when a dialog is shown or removed.
 */
package com.briverel.bountyboard.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.briverel.bountyboard.data.model.Task
import com.briverel.bountyboard.data.net.ChecklistItem
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.BBTextField
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.util.formatBounty

/* ─── Log time ───────────────────────────────────────────── */
@Composable
fun TimeDialog(onConfirm: (Int, String?) -> Unit, onDismiss: () -> Unit) {
    val p = BB.colors
    var minutes by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Minutes is digits-only, so parsing fails only when the field is empty or the number
    // overflows Int; both become 0, which keeps Log disabled. For example "90" gives 90 and
    // enables Log, while "0" or "1500" fall outside 1..1440 and disable it.
    val mins = minutes.toIntOrNull() ?: 0
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = p.surface,
        title = { Text("Log time", color = p.text, style = MaterialTheme.typography.headlineSmall) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Stripping non-digits drops minus signs, decimal points and letters, so pasting
                // "1h30" leaves "130" minutes.
                BBTextField(minutes, { minutes = it.filter(Char::isDigit) }, "Minutes",
                    placeholder = "e.g. 90", keyboardType = KeyboardType.Number)
                // A blank note reaches onConfirm as null, not as an empty string.
                BBTextField(note, { note = it }, "Note (optional)", singleLine = false, maxLines = 2)
            }
        },
        confirmButton = {
            BBButton(
                "Log",
                { minutes.toIntOrNull()?.let { onConfirm(it, note.ifBlank { null }) } },
                style = BBButtonStyle.Primary,
                enabled = mins in 1..1440,
            )
        },
        dismissButton = { BBButton("Cancel", onDismiss, style = BBButtonStyle.Ghost) },
    )
}

/* ─── Subdivide ──────────────────────────────────────────── */
@Composable
fun SubdivideDialog(
    onConfirm: (String?, Int?, Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    val p = BB.colors
    var note by remember { mutableStateOf("") }
    // Min and max keep only digits; an empty field reaches onConfirm as null. The two values are
    // passed as typed, with no ordering or range applied between them here.
    var min by remember { mutableStateOf("") }
    var max by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = p.surface,
        title = { Text("Subdivide task", color = p.text, style = MaterialTheme.typography.headlineSmall) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "AI splits this task into smaller subtasks. Re-running replaces previous unpublished children.",
                    color = p.muted, style = MaterialTheme.typography.bodyMedium,
                )
                BBTextField(note, { note = it }, "Guidance note (optional)",
                    placeholder = "split backend/frontend…", singleLine = false, maxLines = 2)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The first field takes half the row's width and the second fills whatever
                    // width is left.
                    BBTextField(min, { min = it.filter(Char::isDigit) }, "Min tasks",
                        modifier = Modifier.fillMaxWidth(0.5f), keyboardType = KeyboardType.Number)
                    BBTextField(max, { max = it.filter(Char::isDigit) }, "Max tasks",
                        modifier = Modifier.fillMaxWidth(), keyboardType = KeyboardType.Number)
                }
            }
        },
        confirmButton = {
            BBButton("Subdivide", {
                // The confirm button has no enabled condition, so the dialog can be confirmed with
                // every field empty, giving (null, null, null).
                onConfirm(note.ifBlank { null }, min.toIntOrNull(), max.toIntOrNull())
            }, style = BBButtonStyle.Primary)
        },
        dismissButton = { BBButton("Cancel", onDismiss, style = BBButtonStyle.Ghost) },
    )
}

/* ─── Assign to AI performer ─────────────────────────────── */
@Composable
fun AssignAiDialog(onConfirm: (repo: String, branch: String, instructions: String) -> Unit, onDismiss: () -> Unit) {
    val p = BB.colors
    // Unlike the other dialogs, these three strings are passed to onConfirm raw: untrimmed, and as
    // empty strings rather than null when left blank.
    var repo by remember { mutableStateOf("") }
    var branch by remember { mutableStateOf("") }
    var instructions by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = p.surface,
        title = { Text("Assign to AI performer", color = p.text, style = MaterialTheme.typography.headlineSmall) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BBTextField(repo, { repo = it }, "Repository URL (optional)",
                    placeholder = "https://github.com/…", keyboardType = KeyboardType.Uri)
                BBTextField(branch, { branch = it }, "Branch (optional)")
                BBTextField(instructions, { instructions = it }, "Extra instructions (optional)",
                    singleLine = false, maxLines = 3)
            }
        },
        confirmButton = {
            BBButton("Create job", { onConfirm(repo, branch, instructions) }, style = BBButtonStyle.Primary)
        },
        dismissButton = { BBButton("Cancel", onDismiss, style = BBButtonStyle.Ghost) },
    )
}

/* ─── Reviewer dialog (per-criterion checklist) ─────────── */
@Composable
fun ReviewDialog(
    task: Task,
    onConfirm: (approve: Boolean, notes: String?, checklist: List<ChecklistItem>) -> Unit,
    onDismiss: () -> Unit,
) {
    val p = BB.colors
    // A null criteria list becomes empty, which hides the checklist section and produces an empty
    // checklist on confirm.
    val criteria = task.acceptanceCriteria.orEmpty()
    // Ticks are keyed by criterion index; a missing key counts as unticked. The map is remembered
    // without a key on task, so ticks stay with positions, not with criterion text.
    val checks = remember { mutableStateMapOf<Int, Boolean>() }
    var note by remember { mutableStateOf("") }
    // The decision starts as approve, so confirming at once without choosing sends an approval.
    var approve by remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = p.surface,
        title = { Text("Review submission", color = p.text, style = MaterialTheme.typography.headlineSmall) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The heading and checkboxes render only when criteria exist.
                if (criteria.isNotEmpty()) {
                    Text("Acceptance criteria", color = p.text, style = MaterialTheme.typography.titleSmall)
                    criteria.forEachIndexed { i, c ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = checks[i] ?: false,
                                onCheckedChange = { checks[i] = it },
                                colors = CheckboxDefaults.colors(checkedColor = p.ok, uncheckedColor = p.border),
                            )
                            Text(c, color = p.text, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                // The two buttons act as a single-choice toggle; whichever matches the current
                // decision gets the Primary style.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BBButton("Approve", { approve = true },
                        style = if (approve) BBButtonStyle.Primary else BBButtonStyle.Ghost)
                    BBButton("Request changes", { approve = false },
                        style = if (!approve) BBButtonStyle.Primary else BBButtonStyle.Ghost)
                }
                // The hint beneath the buttons follows the current decision, using the ok colour
                // for approving and the warn colour for requesting changes.
                Text(
                    if (approve) "Approving freezes the bounty into the ledger." else "Requesting changes returns the task to the developer.",
                    color = if (approve) p.ok else p.warn,
                    style = MaterialTheme.typography.labelSmall,
                )
                BBTextField(note, { note = it }, "Review note (optional)", singleLine = false, maxLines = 2)
            }
        },
        confirmButton = {
            BBButton(if (approve) "Approve" else "Request changes", {
                // The checklist covers every criterion in its original order, whether or not it
                // was ticked. For example, with criteria a, b and c and only b ticked, it sends
                // (a,false), (b,true), (c,false). Confirming does not require any ticks, even when
                // approving.
                onConfirm(
                    approve,
                    note.ifBlank { null },
                    criteria.mapIndexed { i, c -> ChecklistItem(c, checks[i] ?: false) },
                )
            }, style = if (approve) BBButtonStyle.Primary else BBButtonStyle.Default)
        },
        dismissButton = { BBButton("Cancel", onDismiss, style = BBButtonStyle.Ghost) },
    )
}

/* ─── Edit task (title/desc/criteria/coef/budget) ────────── */
@Composable
fun EditTaskDialog(
    task: Task,
    onConfirm: (title: String, description: String, acceptanceCriteria: List<String>, effortCoefficient: Double, budget: Double) -> Unit,
    onDismiss: () -> Unit,
) {
    val p = BB.colors
    // Fields are seeded from task once; because remember has no key, a changed task while the
    // dialog is open does not reset them.
    var title by remember { mutableStateOf(task.title) }
    var description by remember { mutableStateOf(task.description) }
    // Criteria are edited as one text block, one criterion per line.
    var acceptance by remember { mutableStateOf(task.acceptanceCriteria.orEmpty().joinToString("\n")) }
    var coefficient by remember { mutableStateOf(task.effortCoefficient.toString()) }
    var budget by remember { mutableStateOf(task.budget.formatBounty()) }
    // Text that does not parse falls back to the task's current value, so clearing a field saves
    // the original number rather than zero. The same fallback applies if the formatted budget text
    // is not a valid Double.
    val coef = coefficient.toDoubleOrNull() ?: task.effortCoefficient
    val bud = budget.toDoubleOrNull() ?: task.budget
    // The preview recomputes on every recomposition from the resolved values; for example,
    // coefficient 1.5 and budget 200 show 300.
    val preview = coef * bud
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = p.surface,
        title = { Text("Edit task", color = p.text, style = MaterialTheme.typography.headlineSmall) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                BBTextField(title, { title = it }, "Title")
                BBTextField(description, { description = it }, "Description", singleLine = false, maxLines = 4)
                BBTextField(acceptance, { acceptance = it }, "Acceptance criteria (one per line)",
                    singleLine = false, maxLines = 3)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The coefficient and budget fields are not filtered; the Decimal keyboard
                    // only hints at the input, and invalid text is handled by the fallback above.
                    BBTextField(coefficient, { coefficient = it }, "Coefficient",
                        modifier = Modifier.fillMaxWidth(0.5f), keyboardType = KeyboardType.Decimal)
                    BBTextField(budget, { budget = it }, "Budget",
                        modifier = Modifier.fillMaxWidth(), keyboardType = KeyboardType.Decimal)
                }
                Text(
                    "Bounty preview: ◈ ${preview.formatBounty()}",
                    color = p.accent,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        },
        confirmButton = {
            BBButton("Save", {
                // Title and description are trimmed. Criteria are split on newlines, trimmed, and
                // stripped of blank lines, so "  a\n\n b " becomes [a, b]. Save stays disabled
                // while the title is blank, and the coefficient and budget are the resolved
                // values, including any fallback.
                onConfirm(
                    title.trim(),
                    description.trim(),
                    acceptance.split("\n").map { it.trim() }.filter { it.isNotEmpty() },
                    coef,
                    bud,
                )
            }, style = BBButtonStyle.Primary, enabled = title.isNotBlank())
        },
        dismissButton = { BBButton("Cancel", onDismiss, style = BBButtonStyle.Ghost) },
    )
}
