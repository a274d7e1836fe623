/*
 * Shows developers ranked in the order `vm.entries` already holds, with no sorting here. Each
 * row's rank is its 1-based position in that list. `ScreenState` shows the loading and error
 * states, and its retry calls `vm.load()`. Loaded content is either an empty-state message or a
 * lazy list of rows. Tapping a row passes that entry's `developerId` to `onOpenProfile`.
 */
package com.briverel.bountyboard.ui.developer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.data.model.LeaderboardEntry
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBAvatar
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.BountyChip
import com.briverel.bountyboard.ui.components.EmptyState
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.theme.Fraunces

@Composable
fun LeaderboardScreen(onOpenProfile: (String) -> Unit) {
    val container = LocalAppContainer.current
    // The factory runs only when the store has no `LeaderboardViewModel` yet, so recomposition
    // reuses the same instance and its loaded entries.
    val vm: LeaderboardViewModel = viewModel(factory = viewModelFactory { initializer { LeaderboardViewModel(container) } })
    // The content lambda decides between the empty message and the list, so an empty result
    // appears as "No rankings yet" rather than as a blank screen.
    ScreenState(vm.loading, vm.error, onRetry = { vm.load() }) {
        if (vm.entries.isEmpty()) {
            EmptyState("No rankings yet", "Once developers start completing bounties, the leaderboard will fill in here.", Icons.Outlined.EmojiEvents)
        } else {
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Lazy list keys must be unique across the list; an entry with an empty
                // developerId is keyed by its position instead.
                itemsIndexed(vm.entries, key = { i, e -> e.developerId.ifEmpty { i } }) { index, entry ->
                    LeaderboardRow(entry, index + 1, onClick = { onOpenProfile(entry.developerId) })
                }
            }
        }
    }
}

@Composable
private fun LeaderboardRow(entry: LeaderboardEntry, rank: Int, onClick: () -> Unit) {
    val p = BB.colors
    // Only the first three positions get the accent color, so entry 3 is accented and entry 4 is
    // muted.
    val rankColor = if (rank in 1..3) p.accent else p.muted
    BBCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The fixed 40dp slot keeps avatars lined up whether the rank has one digit or three.
            Box(Modifier.width(40.dp), contentAlignment = Alignment.Center) {
                Text(rank.toString(), color = rankColor, fontFamily = Fraunces, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            }
            BBAvatar(name = entry.name, fileId = entry.avatarFileId, size = 40.dp)
            // Weight 1f gives this column the width left after the fixed slots, which keeps the
            // bounty chip at the right edge and cuts long names with an ellipsis.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The fallback only affects the displayed text, while the avatar above still
                // receives the raw name.
                val name = entry.name.ifBlank { "Unknown" }
                Text(name, color = p.text, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Singular only for exactly one, so 1 gives "1 task" and both 0 and 3 take the
                // "s".
                Text("${entry.tasksCompleted} task${if (entry.tasksCompleted == 1) "" else "s"}", color = p.muted, style = MaterialTheme.typography.labelSmall)
            }
            BountyChip(entry.totalBounty)
        }
    }
}
