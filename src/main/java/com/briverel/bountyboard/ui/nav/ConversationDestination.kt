/*
 * Renders ConversationScreen for a back-stack entry, forwarding openProfile.
 */
package com.briverel.bountyboard.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.briverel.bountyboard.ui.messaging.ConversationScreen

class ConversationDestination(private val openProfile: (String) -> Unit) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing arguments bundle or a missing "id" key both yield an empty string, so the
        // screen never receives null.
        val id = entry.arguments?.getString("id") ?: ""
        ConversationScreen(id, openProfile)
    }
}
