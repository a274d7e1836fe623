package com.briverel.bountyboard.ui.developer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.EmptyState
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.components.TaskCard

/**
 * Columns in workflow order. A task goes to the first column whose predicate takes its status; the
 * last column takes any status the others do not, so no task is left out.
 */
private val SECTIONS = listOf(
    KanbanSection("Requested") { it == "published" || it == "claim_requested" },
    KanbanSection("Assigned") { it == "assigned" },
    KanbanSection("In progress") { it == "in_progress" || it == "changes_requested" },
    KanbanSection("In review") { it == "in_review" },
    KanbanSection("Done") { it == "approved" },
    KanbanSection("Other") { true },
)

/** The developer's own tasks (assigned or requested), grouped by status. */
@Composable
fun MyTasksScreen(onOpenTask: (String) -> Unit) {
    val container = LocalAppContainer.current
    val vm: MyTasksViewModel = viewModel(factory = viewModelFactory { initializer { MyTasksViewModel(container) } })
    ScreenState(vm.loading, vm.error, onRetry = { vm.load() }) {
        if (vm.tasks.isEmpty()) {
            EmptyState("No tasks yet", "Tasks you request or are assigned appear here, grouped by status.", Icons.Outlined.TaskAlt)
        } else {
            val groups = vm.tasks.groupBy { t -> SECTIONS.first { it.match(t.status) } }
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Empty columns are skipped; each shown column is a label followed by its cards.
                SECTIONS.forEach { section ->
                    val tasks = groups[section].orEmpty()
                    if (tasks.isEmpty()) return@forEach
                    item(key = "section-${section.title}") {
                        SectionLabel("${section.title} · ${tasks.size}", Modifier.padding(top = 4.dp))
                    }
                    items(tasks, key = { it.id }) { t ->
                        TaskCard(t, onClick = { onOpenTask(t.id) }, showStatus = true)
                    }
                }
            }
        }
    }
}
