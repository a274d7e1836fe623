/*
 * Adapts MyTasksScreen into a navigation destination; invoke renders it inside the
 * AnimatedContentScope and forwards the constructor's openTask callback unchanged.
 */
package com.briverel.bountyboard.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.briverel.bountyboard.ui.developer.MyTasksScreen

class MyTasksDestination(private val openTask: (String) -> Unit) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        MyTasksScreen(openTask)
    }
}
