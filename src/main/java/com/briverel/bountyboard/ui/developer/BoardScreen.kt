/*
 * Shows the developer's bounty board: a header that edits search, customer filter and sort
 * settings held in BoardViewModel, above a task list wrapped in loading and error handling. The
 * view model owns the query, filter, sort flag, loaded tasks and load status, and this screen
 * reads them on each recomposition. Two pieces of local state, claimFor and claimError, drive the
 * claim flow. A card's button sets claimFor, and the claim callback clears it and stores any error
 * shown in the header.
 */
package com.briverel.bountyboard.ui.developer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.BBTextField
import com.briverel.bountyboard.ui.components.ClaimDialog
import com.briverel.bountyboard.ui.components.EmptyState
import com.briverel.bountyboard.ui.components.FilterMenu
import com.briverel.bountyboard.ui.components.FilterPill
import com.briverel.bountyboard.ui.components.MessageBox
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.components.TaskCard

/** Developer bounty board: searchable list of published tasks, filterable by customer and sortable by bounty. */
@Composable
fun BoardScreen(onOpenTask: (String) -> Unit) {
    val container = LocalAppContainer.current
    // The factory captures the container, and viewModel keeps one instance per owner, so the
    // initializer runs only when no instance exists yet rather than on every recomposition.
    val vm: BoardViewModel = viewModel(factory = viewModelFactory {
        initializer { BoardViewModel(container) }
    })
    // A null user hides each card's "Request assignment" footer, so claims can only start while
    // signed in.
    val me by container.session.user.collectAsStateWithLifecycle()
    // Holds the id of the task being claimed; null keeps the dialog closed.
    var claimFor by remember { mutableStateOf<String?>(null) }
    // Overwritten by each finished claim, so a success (null) clears an earlier failure message.
    var claimError by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // This screen only asks the view model to load from the Search button and the retry
            // action, not from this change handler.
            BBTextField(vm.query, { vm.query = it }, "Search the board", leadingIcon = Icons.Outlined.Search, placeholder = "Title or description…")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The leading ("All projects", null) entry maps to a null customer id, so picking
                // it clears the filter; customers [X with id c1] yield options [All projects →
                // null, X → c1].
                FilterMenu(listOf("All projects" to null) + vm.customers.map { it.name to it.id }, vm.customerId, vm::setCustomer, Icons.Outlined.FilterList)
                // The label names the current sort, and a tap asks for the opposite one.
                FilterPill(if (vm.sortByBounty) "Highest bounty" else "Newest", { vm.setSort(!vm.sortByBounty) }, icon = Icons.Outlined.Sell)
                BBButton("Search", onClick = { vm.load() }, style = BBButtonStyle.Primary, small = true)
            }
            // The message stays until another claim completes, even across searches.
            claimError?.let { MessageBox(it) }
        }

        // Content renders only when not loading and without error; retry reruns the same load.
        ScreenState(vm.loading, vm.error, onRetry = { vm.load() }) {
            // An empty list also results when filters match nothing, and this message covers both
            // cases.
            if (vm.tasks.isEmpty()) {
                EmptyState("No bounties available", "Published tasks from consultants who've added you to their pool appear here.", Icons.Outlined.Storefront)
            } else {
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Keying by task id keeps each card's composition tied to its task when
                    // sorting reorders the list.
                    items(vm.tasks, key = { it.id }) { t ->
                        TaskCard(
                            task = t,
                            customerName = vm.customerName(t.customerId),
                            footer = if (me != null) ({ BBButton("Request assignment", onClick = { claimFor = t.id }, style = BBButtonStyle.Primary, small = true) }) else null,
                            onClick = { onOpenTask(t.id) },
                        )
                    }
                }
            }
        }
    }
    // The dialog stays up while claimFor is set and closes on dismiss or when vm.claim invokes its
    // completion callback, which passes the failure message (null on success).
    claimFor?.let { taskId -> ClaimDialog(onConfirm = { note -> vm.claim(taskId, note) { err -> claimFor = null; claimError = err } }, onDismiss = { claimFor = null }) }
}
