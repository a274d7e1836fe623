/*
 * Adapts the consultant board into a navigation destination; invoke runs in an
 * AnimatedContentScope and renders ConsultantBoardScreen, forwarding the constructor's openTask
 * callback unchanged.
 */
package com.briverel.bountyboard.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.briverel.bountyboard.ui.consultant.ConsultantBoardScreen

/** The consultant's board. */
class ConsultantBoardDestination(private val openTask: (String) -> Unit) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        ConsultantBoardScreen(openTask)
    }
}
