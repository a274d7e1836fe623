/*
 * Describes one navigation destination: its route string, label and icon.
 */
package com.briverel.bountyboard.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector

data class NavDest(val route: String, val label: String, val icon: ImageVector)
