package com.briverel.bountyboard.ui.consultant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.EmptyState
import com.briverel.bountyboard.ui.components.FilterPill
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.components.TaskCard
import com.briverel.bountyboard.ui.util.statusLabel

/** Task statuses in workflow order, offered by the status filter. */
private val STATUSES = listOf(
    "imported", "atomized", "published", "claim_requested", "assigned", "in_progress",
    "changes_requested", "in_review", "approved", "archived",
)

/** Consultant atomization board: the tasks of the consultant's projects, filterable by project and status. */
@Composable
fun ConsultantBoardScreen(onOpenTask: (String) -> Unit) {
    val container = LocalAppContainer.current
    val vm: ConsultantBoardViewModel = viewModel(factory = viewModelFactory {
        initializer { ConsultantBoardViewModel(container) }
    })
    var customerMenu by remember { mutableStateOf(false) }
    var statusMenu by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box {
                FilterPill(vm.customerId?.let { vm.customerName(it) } ?: "All projects", { customerMenu = true }, icon = Icons.Outlined.FilterList)
                DropdownMenu(expanded = customerMenu, onDismissRequest = { customerMenu = false }) {
                    DropdownMenuItem(text = { Text("All projects") }, onClick = { vm.setCustomer(null); customerMenu = false })
                    vm.customers.forEach { c ->
                        DropdownMenuItem(text = { Text(c.name) }, onClick = { vm.setCustomer(c.id); customerMenu = false })
                    }
                }
            }
            Box {
                FilterPill(vm.status?.let { statusLabel(it) } ?: "All statuses", { statusMenu = true }, icon = Icons.Outlined.Tune)
                DropdownMenu(expanded = statusMenu, onDismissRequest = { statusMenu = false }) {
                    DropdownMenuItem(text = { Text("All statuses") }, onClick = { vm.applyStatus(null); statusMenu = false })
                    STATUSES.forEach { s ->
                        DropdownMenuItem(text = { Text(statusLabel(s)) }, onClick = { vm.applyStatus(s); statusMenu = false })
                    }
                }
            }
        }

        ScreenState(vm.loading, vm.error, onRetry = { vm.load() }) {
            if (vm.tasks.isEmpty()) {
                EmptyState("No tasks here", "Tasks of your projects appear here once they are imported or created.", Icons.Outlined.Dashboard)
            } else {
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    items(vm.tasks, key = { it.id }) { t ->
                        TaskCard(
                            task = t,
                            onClick = { onOpenTask(t.id) },
                            customerName = vm.customerName(t.customerId),
                            showStatus = true,
                            // Only an atomized task can be published, as on the task screen.
                            footer = if (t.status == "atomized") ({
                                BBButton("Publish", onClick = { vm.publish(t.id) }, style = BBButtonStyle.Primary, small = true)
                            }) else null,
                        )
                    }
                }
            }
        }
    }
}
