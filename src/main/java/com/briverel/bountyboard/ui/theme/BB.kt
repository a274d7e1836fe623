/*
 * Gives composables the current palette by reading LocalBBPalette on each access.
 */
package com.briverel.bountyboard.ui.theme

import androidx.compose.runtime.Composable

object BB {
    val colors: BBPalette
        @Composable get() = LocalBBPalette.current
}
