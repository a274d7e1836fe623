/*
 * Renders the customer edit screen from a back-stack entry and lets it close itself by popping the
 * navigation stack.
 */
package com.briverel.bountyboard.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.briverel.bountyboard.ui.admin.CustomerEditScreen

class CustomerEditDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Without an "id" argument the screen receives the literal "new".
        val id = entry.arguments?.getString("id") ?: "new"
        CustomerEditScreen(id, { navController.popBackStack() })
    }
}
