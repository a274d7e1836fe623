/*
 * Renders NotificationsScreen, sending each link it reports to handleNotificationLink and passing
 * onUnreadChanged through unchanged.
 */
package com.briverel.bountyboard.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.briverel.bountyboard.ui.shared.NotificationsScreen

class NotificationsDestination(
    private val openTask: (String) -> Unit,
    private val navController: NavHostController,
    private val onUnreadChanged: () -> Unit,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The link lambda closes over openTask and navController, so the screen supplies only the
        // link.
        NotificationsScreen(
            { link -> handleNotificationLink(link, openTask, navController) },
            onUnreadChanged,
        )
    }
}
