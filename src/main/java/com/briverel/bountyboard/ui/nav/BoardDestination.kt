/*
 * Adapts the board screen into a navigation destination: invoke, an extension on
 * AnimatedContentScope, renders BoardScreen with the injected openTask callback.
 */
package com.briverel.bountyboard.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.briverel.bountyboard.ui.developer.BoardScreen

/** Developer role board. */
class BoardDestination(private val openTask: (String) -> Unit) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        BoardScreen(openTask)
    }
}
