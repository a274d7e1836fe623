/*
 * Adapts the leaderboard into a navigation destination; invoke renders LeaderboardScreen inside
 * the AnimatedContentScope and forwards the openProfile callback unchanged.
 */
package com.briverel.bountyboard.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.briverel.bountyboard.ui.developer.LeaderboardScreen

class LeaderboardDestination(private val openProfile: (String) -> Unit) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        LeaderboardScreen(openProfile)
    }
}
