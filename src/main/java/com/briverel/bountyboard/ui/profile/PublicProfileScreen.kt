/*
 * Shows one user's public profile, loaded by a per-user PublicProfileViewModel. ScreenState
 * handles loading and error from the ViewModel, and retry calls load again. When a card is
 * present, a scrolling column shows a centered header with a Message button, then the About,
 * Contact and Details cards. Each of those cards appears only when it has something to show.
 */
package com.briverel.bountyboard.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBAvatar
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.theme.Fraunces

@Composable
fun PublicProfileScreen(userId: String, onOpenConversation: (String) -> Unit) {
    val container = LocalAppContainer.current
    // The key includes userId, so each profile gets its own ViewModel in the store instead of
    // reusing the instance built for the first user. The factory captures the container and userId
    // for construction.
    val vm: PublicProfileViewModel = viewModel(key = "pubprofile_$userId", factory = viewModelFactory { initializer { PublicProfileViewModel(container, userId) } })
    val p = BB.colors
    // The URI handler is read here during composition because CompositionLocals cannot be read
    // inside the non-composable clickable lambdas below.
    val uriHandler = LocalUriHandler.current
    ScreenState(loading = vm.loading, error = vm.error, onRetry = { vm.load() }) {
        // While no card has loaded, the content lambda returns early and draws nothing.
        val card = vm.card ?: return@ScreenState
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Avatar, name and button are centered as a block, apart from the left-aligned cards
            // below.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                BBAvatar(name = card.name, fileId = card.avatarFileId, size = 96.dp)
                Text(card.name, color = p.text, fontFamily = Fraunces, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineMedium)
                // Whatever string startDm hands to its callback is passed on to
                // onOpenConversation.
                BBButton("Message", { vm.startDm { onOpenConversation(it) } }, style = BBButtonStyle.Primary)
            }
            // A null, empty or whitespace-only bio hides the About card entirely.
            if (!card.bio.isNullOrBlank()) {
                BBCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SectionLabel("About")
                        Text(card.bio, color = p.muted, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // the contact card only shows when at least one detail is filled in
            card.contact?.takeIf { !it.phone.isNullOrBlank() || !it.location.isNullOrBlank() || !it.links.isNullOrEmpty() }?.let { c ->
                BBCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SectionLabel("Contact")
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Phone and location each get their own line only when non-blank, so a
                            // contact with only links shows just the links.
                            if (!c.phone.isNullOrBlank()) Text("📞 ${c.phone}", color = p.muted, style = MaterialTheme.typography.bodyMedium)
                            if (!c.location.isNullOrBlank()) Text("📍 ${c.location}", color = p.muted, style = MaterialTheme.typography.bodyMedium)
                            // Links are tappable. runCatching swallows failures from openUri, such
                            // as no app to handle it. Blank entries are dropped.
                            c.links?.forEach { l ->
                                if (l.isNotBlank()) Text(
                                    "🔗 $l",
                                    modifier = Modifier.clickable { runCatching { uriHandler.openUri(l) } },
                                    color = p.accent,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
            }
            // Null values are dropped first, so a map holding only nulls shows no Details card.
            card.extra?.filterValues { it != null }?.let { details ->
                if (details.isNotEmpty()) BBCard(Modifier.fillMaxWidth()) {
                    // The palette is passed along because PublicProfileDetails takes it as an
                    // argument instead of reading the theme itself.
                    PublicProfileDetails(details, p)
                }
            }
            // Adds trailing space inside the scrolling column, so the last card can scroll clear
            // of the bottom edge.
            Spacer(Modifier.height(32.dp))
        }
    }
}
