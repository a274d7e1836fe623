package com.briverel.bountyboard.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.data.model.Customer
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBBadge
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.BBSwitch
import com.briverel.bountyboard.ui.components.ConfirmDialog
import com.briverel.bountyboard.ui.components.EmptyState
import com.briverel.bountyboard.ui.components.MessageBox
import com.briverel.bountyboard.ui.components.MessageKind
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.theme.SplineMono
import com.briverel.bountyboard.ui.util.formatBounty
import com.briverel.bountyboard.ui.util.relativeTime

/** Projects (customers): list, include archived, sync now, delete; [onEdit] opens one, or "new". */
@Composable
fun AdminCustomersScreen(onEdit: (String) -> Unit) {
    val container = LocalAppContainer.current
    val vm: AdminCustomersViewModel = viewModel(factory = viewModelFactory { initializer { AdminCustomersViewModel(container) } })
    val p = BB.colors

    // The view model outlives a visit to the edit screen, so coming back reloads the list to show
    // what was saved there. The first visit is already loaded by the view model's init.
    var shown by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) { if (shown) vm.load() else shown = true }

    var confirmDelete by remember { mutableStateOf<Customer?>(null) }

    Column(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Projects", color = p.text, style = MaterialTheme.typography.headlineMedium)
                BBButton("New project", onClick = { onEdit("new") }, style = BBButtonStyle.Primary, leadingIcon = Icons.Outlined.Add, small = true)
            }
            BBSwitch(checked = vm.includeArchived, onCheckedChange = { vm.toggleArchived() }, label = "Include archived")
            vm.actionError?.let { MessageBox(it, MessageKind.Error) }
            vm.actionInfo?.let { MessageBox(it, MessageKind.Ok) }
        }

        ScreenState(vm.loading, vm.error, modifier = Modifier.weight(1f), onRetry = { vm.load() }) {
            if (vm.customers.isEmpty()) {
                EmptyState("No projects", "Create a project to sync its tickets into tasks.", Icons.Outlined.FolderOpen)
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(vm.customers, key = { it.id }) { c ->
                        CustomerCard(
                            c,
                            onEdit = { onEdit(c.id) },
                            onSync = { vm.syncNow(c.id) },
                            onDelete = { confirmDelete = c },
                        )
                    }
                }
            }
        }
    }

    confirmDelete?.let { c ->
        ConfirmDialog(
            title = "Delete project?",
            body = "\"${c.name}\" will be removed.",
            confirmLabel = "Delete",
            danger = true,
            onConfirm = { vm.delete(c.id); confirmDelete = null },
            onDismiss = { confirmDelete = null },
        )
    }
}

@Composable
private fun CustomerCard(c: Customer, onEdit: () -> Unit, onSync: () -> Unit, onDelete: () -> Unit) {
    val p = BB.colors
    val t = c.ticketing
    BBCard(onClick = onEdit, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(c.name, color = p.text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                if (c.archived) BBBadge("Archived", color = p.err)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BBBadge(t.type, color = p.accent)
                t.projectKey?.let { Text(it, color = p.muted, fontFamily = SplineMono, style = MaterialTheme.typography.bodySmall) }
            }
            if (c.defaultBudget > 0) SectionLabel("Default budget ◈ ${formatBounty(c.defaultBudget)}")
            // "Last sync 5m ago · ok"; nothing while the project was never synced.
            t.lastSyncAt?.let { at ->
                SectionLabel(buildString {
                    append("Last sync ").append(relativeTime(at))
                    t.lastSyncStatus?.let { append(" · ").append(it) }
                })
            }
            t.lastSyncError?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = p.err, style = MaterialTheme.typography.bodySmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BBButton("Sync now", onClick = onSync, leadingIcon = Icons.Outlined.Sync, small = true)
                BBButton("Edit", onClick = onEdit, style = BBButtonStyle.Ghost, small = true)
                BBButton("Delete", onClick = onDelete, style = BBButtonStyle.Danger, small = true)
            }
        }
    }
}
