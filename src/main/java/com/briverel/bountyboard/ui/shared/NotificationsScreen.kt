package com.briverel.bountyboard.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.data.model.Notification
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.BBSwitch
import com.briverel.bountyboard.ui.components.EmptyState
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.util.htmlToPlain
import com.briverel.bountyboard.ui.util.relativeTime

/**
 * The viewer's notifications, unread ones marked, with an unread-only switch and mark-read for one
 * or all. Tapping a notification marks it read and hands its link to [onOpenLink];
 * [onUnreadChanged] runs after every mark so the shell's badge follows.
 */
@Composable
fun NotificationsScreen(onOpenLink: (String) -> Unit, onUnreadChanged: () -> Unit) {
    val container = LocalAppContainer.current
    val vm: NotificationsViewModel = viewModel(factory = viewModelFactory { initializer { NotificationsViewModel(container) } })
    // A visit restored from the saved back stack keeps its model, so the list is read again; a new
    // model is still loading from its init.
    LaunchedEffect(vm) { if (!vm.loading) vm.load() }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SectionLabel("${vm.unread} unread", Modifier.weight(1f))
            BBSwitch(checked = vm.unreadOnly, onCheckedChange = { vm.toggleUnreadOnly() }, label = "Unread only")
            // An empty id list marks every notification read.
            BBButton("Mark all read", onClick = { vm.markRead(emptyList(), onUnreadChanged) }, style = BBButtonStyle.Ghost, enabled = vm.unread > 0, small = true)
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            ScreenState(vm.loading, vm.error, onRetry = { vm.load() }) {
                if (vm.notifications.isEmpty()) {
                    EmptyState(
                        if (vm.unreadOnly) "No unread notifications" else "No notifications yet",
                        "Claims, reviews and messages that concern you show up here.",
                        Icons.Outlined.NotificationsNone,
                    )
                } else {
                    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(vm.notifications, key = { it.id }) { n ->
                            NotificationRow(
                                n,
                                onOpen = {
                                    if (n.isUnread) vm.markRead(listOf(n.id), onUnreadChanged)
                                    n.link?.takeIf { it.isNotBlank() }?.let(onOpenLink)
                                },
                                onMarkRead = { vm.markRead(listOf(n.id), onUnreadChanged) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(n: Notification, onOpen: () -> Unit, onMarkRead: () -> Unit) {
    val p = BB.colors
    // Unread rows carry an accent dot and a bold title.
    BBCard(Modifier.fillMaxWidth(), onClick = onOpen, padding = PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (n.isUnread) Box(Modifier.padding(top = 6.dp).size(8.dp).clip(CircleShape).background(p.accent))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    n.title.ifBlank { "Notification" },
                    color = p.text,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = if (n.isUnread) FontWeight.Bold else FontWeight.Normal,
                )
                val body = n.body.htmlToPlain()
                if (body.isNotBlank()) Text(body, color = p.muted, style = MaterialTheme.typography.bodyMedium)
                Text(relativeTime(n.createdAt), color = p.muted, style = MaterialTheme.typography.labelSmall)
            }
            if (n.isUnread) BBButton("Mark read", onClick = onMarkRead, style = BBButtonStyle.Ghost, small = true)
        }
    }
}
