/*
 * Builds the app's Material 3 theme from one palette chosen by theme. The palette's colours fill a
 * dark or light colour scheme, its radius sets every shape, and BBTypography supplies the text
 * styles. The same palette is also provided through LocalBBPalette, so content can read palette
 * colours that the scheme has no role for.
 */
package com.briverel.bountyboard.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Content read outside BountyBoardTheme gets LightPalette.
 */
val LocalBBPalette = staticCompositionLocalOf { LightPalette }

@Composable
fun BountyBoardTheme(theme: BBTheme = BBTheme.Light, content: @Composable () -> Unit) {
    val p = paletteFor(theme)
    // The palette radius is a plain number turned into dp, so 12 gives 12.dp on every corner.
    val radius = p.radius.dp
    // Roles not set here keep the Material defaults.
    val scheme = if (p.isDark) {
        // The four positional arguments fill primary, onPrimary, primaryContainer and
        // onPrimaryContainer in that order. The dark scrim has alpha 0xAA, which is darker than
        // the light scheme's 0x88.
        darkColorScheme(p.accent, p.onAccent, p.surface2, p.text,
            secondary = p.accent, onSecondary = p.onAccent,
            background = p.bg, onBackground = p.text, surface = p.surface, onSurface = p.text, surfaceVariant = p.surface2,
            onSurfaceVariant = p.muted,
            error = p.err, onError = Color.White,
            outline = p.border, outlineVariant = p.border, scrim = Color(0xAA000000),
            surfaceContainer = p.surface2, surfaceContainerHigh = p.surface2, surfaceContainerHighest = p.surface2,
            surfaceContainerLow = p.surface, surfaceContainerLowest = p.bg)
    } else {
        lightColorScheme(p.accent, p.onAccent, p.surface2, p.text,
            secondary = p.accent, onSecondary = p.onAccent,
            background = p.bg, onBackground = p.text, surface = p.surface, onSurface = p.text, surfaceVariant = p.surface2,
            onSurfaceVariant = p.muted,
            error = p.err, onError = Color.White,
            outline = p.border, outlineVariant = p.border, scrim = Color(0x88000000),
            surfaceContainer = p.surface2, surfaceContainerHigh = p.surface2, surfaceContainerHighest = p.surface2,
            surfaceContainerLow = p.surface, surfaceContainerLowest = p.bg)
    }
    // The five positional slots are extraSmall through extraLarge, so every shape size gets the
    // same corner radius.
    val shapes = Shapes(RoundedCornerShape(radius), RoundedCornerShape(radius), RoundedCornerShape(radius),
        RoundedCornerShape(radius), RoundedCornerShape(radius))
    // The provider wraps MaterialTheme, so the content sees both the palette and the Material
    // scheme.
    CompositionLocalProvider(LocalBBPalette provides p) {
        MaterialTheme(colorScheme = scheme, shapes = shapes, typography = BBTypography, content = content)
    }
}
