/*
 * Holds one theme's colors plus a corner radius and an isDark flag, which hardShadow reads to pick
 * its shadow color.
 */
package com.briverel.bountyboard.ui.theme

import androidx.compose.ui.graphics.Color

data class BBPalette(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val border: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val onAccent: Color,
    val ok: Color,
    val warn: Color,
    val err: Color,
    val radius: Int,
    val isDark: Boolean,
)
