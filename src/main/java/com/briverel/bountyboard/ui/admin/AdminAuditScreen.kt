/*
 * Renders the administrative audit log as a scrollable list of cards backed by
 * AdminAuditViewModel, which is created with the app container taken from the composition. The
 * view model's loading, error, entries and nextCursor decide what appears. ScreenState covers
 * loading and failure, with a retry that calls load. An empty list shows a placeholder, and
 * otherwise each entry becomes an AuditCard. Which cards are expanded is kept locally by entry id,
 * and a trailing button requests more pages while a cursor remains.
 */
package com.briverel.bountyboard.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.initializer
import com.briverel.bountyboard.data.model.AuditEntry
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.EmptyState
import com.briverel.bountyboard.ui.components.Hairline
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.theme.SplineMono
import com.briverel.bountyboard.ui.util.relativeTime

/** Paginated audit log. */
@Composable
fun AdminAuditScreen() {
    val container = LocalAppContainer.current
    // The factory runs only when no AdminAuditViewModel is stored yet for this owner, so the
    // container captured here matters only at first creation.
    val vm: AdminAuditViewModel = viewModel(
        factory = viewModelFactory { initializer { AdminAuditViewModel(container) } },
    )

    ScreenState(
        loading = vm.loading,
        error = vm.error,
        onRetry = remember(vm) { { vm.load() } },
    ) {
        if (vm.entries.isEmpty()) {
            EmptyState("No audit entries", "Administrative actions appear here.", Icons.Outlined.History)
        } else {
            // An entry with no key in the map counts as collapsed. The map is remembered inside
            // the non-empty branch, so leaving that branch discards it.
            val expanded = remember { mutableStateMapOf<String, Boolean>() }
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying items by id keeps each card's state tied to its entry when pages are
                // appended, and LazyColumn requires these ids to be unique within the list.
                items(vm.entries, key = { it.id }) { entry ->
                    val isExpanded = expanded[entry.id] == true
                    AuditCard(entry, isExpanded) {
                        expanded[entry.id] = !isExpanded
                    }
                }
                // A null cursor means there is no further page, so no button is shown.
                if (vm.nextCursor != null) {
                    item(key = "load_more") {
                        // Fetches the next page of entries using the current cursor.
                        TextButton(onClick = { vm.loadMore() }, modifier = Modifier.fillMaxWidth()) {
                            Text("Load more")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AuditCard(entry: AuditEntry, expanded: Boolean, onToggle: () -> Unit) {
    val p = BB.colors
    BBCard(onClick = onToggle, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(entry.action, style = MaterialTheme.typography.titleSmall, color = p.text)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionLabel(buildString {
                    append(entry.entity)
                    // Entity "bounty" with id "42" gives "bounty · 42", and a null id leaves just
                    // "bounty".
                    entry.entityId?.let { append(" · ").append(it) }
                })
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Entries with no actor are labelled "system".
                Text(entry.actorId ?: "system", style = MaterialTheme.typography.labelSmall,
                    fontFamily = SplineMono, color = p.muted)
                Text(relativeTime(entry.at), style = MaterialTheme.typography.labelSmall, color = p.muted)
            }
            // Shown only when the card is expanded and the diff has at least one pair, which also
            // guarantees the non-null assertion below holds.
            if (expanded && !entry.diff.isNullOrEmpty()) {
                Hairline()
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each pair prints as key, arrow, value, and a null value is printed as the
                    // literal text "null", so a cleared field reads "status → null".
                    entry.diff!!.forEach { (k, v) ->
                        Text(
                            "$k → ${v ?: "null"}",
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = SplineMono,
                            color = p.text,
                        )
                    }
                }
            }
        }
    }
}
