/*
 * Renders TaskDetailScreen for a back-stack entry, giving it a back action that pops the nav stack
 * and forwarding openProfile.
 */
package com.briverel.bountyboard.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.briverel.bountyboard.ui.task.TaskDetailScreen

class TaskDetailDestination(
    private val navController: NavHostController,
    private val openProfile: (String) -> Unit,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing bundle or "id" key yields an empty string instead of null.
        val id = entry.arguments?.getString("id") ?: ""
        TaskDetailScreen(id, { navController.popBackStack() }, openProfile)
    }
}
