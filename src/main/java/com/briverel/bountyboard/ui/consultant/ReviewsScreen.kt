/*
 * Shows a review queue as a caption above a list of task cards, backed by a ReviewsViewModel built
 * from the app container. ScreenState is given the loading, error and retry hooks, and tapping a
 * card passes its task id to onOpenTask.
 */
package com.briverel.bountyboard.ui.consultant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RateReview
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.EmptyState
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.components.TaskCard
import com.briverel.bountyboard.ui.theme.BB

/** "Needs my review" queue. */
@Composable
fun ReviewsScreen(onOpenTask: (String) -> Unit) {
    val container = LocalAppContainer.current
    // The factory runs only when this owner has no stored ReviewsViewModel yet, so recompositions
    // reuse one instance and its loaded state.
    val vm: ReviewsViewModel = viewModel(factory = viewModelFactory { initializer { ReviewsViewModel(container) } })
    val p = BB.colors

    Column(Modifier.fillMaxWidth()) {
        Text(
            "Tasks awaiting your review",
            color = p.muted,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        )
        // Retry calls vm.load() again, and the trailing lambda is the content ScreenState hosts.
        ScreenState(vm.loading, vm.error, onRetry = { vm.load() }) {
            // An empty list shows a placeholder rather than a blank LazyColumn.
            if (vm.tasks.isEmpty()) {
                EmptyState("Nothing to review", "Tasks submitted by developers for review will appear here.", Icons.Outlined.RateReview)
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Keying by id keeps item state with its task as the list changes, and ids
                    // must be unique because LazyColumn rejects duplicate keys.
                    items(vm.tasks, key = { it.id }) { task ->
                        TaskCard(task, onClick = { onOpenTask(task.id) })
                    }
                }
            }
        }
    }
}
