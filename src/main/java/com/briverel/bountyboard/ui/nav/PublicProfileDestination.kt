/*
 * Renders PublicProfileScreen for a back-stack entry, forwarding openConversation.
 */
package com.briverel.bountyboard.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.briverel.bountyboard.ui.profile.PublicProfileScreen

class PublicProfileDestination(private val openConversation: (String) -> Unit) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Absent arguments or a missing "id" key become an empty string, so the screen always
        // receives a non-null id.
        val id = entry.arguments?.getString("id") ?: ""
        PublicProfileScreen(id, openConversation)
    }
}
