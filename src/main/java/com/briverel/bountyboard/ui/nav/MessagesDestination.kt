/*
 * Adapts the messages list into a navigation destination; invoke renders MessagesScreen inside the
 * AnimatedContentScope, forwarding the openConversation callback unchanged.
 */
package com.briverel.bountyboard.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.briverel.bountyboard.ui.messaging.MessagesScreen

class MessagesDestination(private val openConversation: (String) -> Unit) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        MessagesScreen(openConversation)
    }
}
