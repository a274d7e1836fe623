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
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.data.model.PoolDeveloper
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBAvatar
import com.briverel.bountyboard.ui.components.BBBadge
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.BBTextField
import com.briverel.bountyboard.ui.components.EmptyState
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.theme.BB

/** Developer pool: every developer, who is in this consultant's pool, and adding or removing them. */
@Composable
fun PoolScreen(onOpenProfile: (String) -> Unit) {
    val container = LocalAppContainer.current
    val vm: PoolViewModel = viewModel(factory = viewModelFactory { initializer { PoolViewModel(container) } })

    Column(Modifier.fillMaxWidth()) {
        // The search filters the loaded list as it is typed; it does not refetch.
        BBTextField(
            vm.query, { vm.query = it }, "Search developers",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            leadingIcon = Icons.Outlined.Search, placeholder = "Name or email…",
        )
        ScreenState(vm.loading, vm.error, onRetry = { vm.load() }) {
            val list = vm.filtered()
            if (list.isEmpty()) {
                EmptyState("No developers found", "Developers who match the search appear here.", Icons.Outlined.Groups)
            } else {
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    items(list, key = { it.id }) { d ->
                        PoolRow(d, onOpen = { onOpenProfile(d.id) }, onAdd = { vm.add(d.id) }, onRemove = { vm.remove(d.id) })
                    }
                }
            }
        }
    }
}

@Composable
private fun PoolRow(dev: PoolDeveloper, onOpen: () -> Unit, onAdd: () -> Unit, onRemove: () -> Unit) {
    val p = BB.colors
    BBCard(Modifier.fillMaxWidth(), onClick = onOpen) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            BBAvatar(name = dev.name, fileId = dev.avatarFileId, size = 40.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(dev.name.ifBlank { "Unknown" }, color = p.text, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(dev.email, color = p.muted, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (dev.inPool) BBBadge("In pool", color = p.ok)
            }
            if (dev.inPool) BBButton("Remove", onClick = onRemove, style = BBButtonStyle.Ghost, small = true)
            else BBButton("Add", onClick = onAdd, style = BBButtonStyle.Primary, small = true)
        }
    }
}
