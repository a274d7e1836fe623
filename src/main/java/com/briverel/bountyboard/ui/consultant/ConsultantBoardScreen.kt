package com.briverel.bountyboard.ui.consultant

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.Composable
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
import com.briverel.bountyboard.ui.components.FilterMenu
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

    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterMenu(listOf("All projects" to null) + vm.customers.map { it.name to it.id }, vm.customerId, vm::setCustomer, Icons.Outlined.FilterList)
            FilterMenu(listOf("All statuses" to null) + STATUSES.map { statusLabel(it) to it }, vm.status, vm::applyStatus, Icons.Outlined.Tune)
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
