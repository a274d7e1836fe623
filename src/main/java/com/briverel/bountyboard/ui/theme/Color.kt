/*
 * Defines one fixed palette per theme and paletteFor, which picks the palette for a BBTheme. Every
 * color is an opaque ARGB value. Only Light sets isDark to false, so hardShadow tints its shadow
 * from border there and uses translucent black for every other palette.
 */
package com.briverel.bountyboard.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Light uses the same value for bg and onAccent, so content on accent fills matches the page
 * background.
 */
val LightPalette = BBPalette(
    bg = Color(0xFFFFFFFF),
    surface = Color(0xFFFDFBF6),
    surface2 = Color(0xFFF2E9D8),
    border = Color(0xFFA88452),
    text = Color(0xFF33230E),
    muted = Color(0xFF7C6647),
    accent = Color(0xFF7A4A14),
    onAccent = Color(0xFFFFFFFF),
    ok = Color(0xFF2E6B3C),
    warn = Color(0xFF955D0E),
    err = Color(0xFF9C3A2E),
    radius = 2,
    isDark = false,
)

/**
 * Dark keeps Light's radius of 2 but sets isDark, so its shadows are drawn in translucent black.
 */
val DarkPalette = BBPalette(
    bg = Color(0xFF171209),
    surface = Color(0xFF221A0E),
    surface2 = Color(0xFF2E2414),
    border = Color(0xFF7C5F33),
    text = Color(0xFFF3E8D2),
    muted = Color(0xFFB59C74),
    accent = Color(0xFFD9A548),
    onAccent = Color(0xFF241606),
    ok = Color(0xFF7FB78A),
    warn = Color(0xFFD9A44A),
    err = Color(0xFFD97B6C),
    radius = 2,
    isDark = true,
)

/**
 * Neon's radius of 8 is larger than every other palette's except Sunset's.
 */
val NeonPalette = BBPalette(
    bg = Color(0xFF080014),
    surface = Color(0xFF160A32),
    surface2 = Color(0xFF221248),
    border = Color(0xFF7A3BF0),
    text = Color(0xFFECE6FF),
    muted = Color(0xFFA48FE0),
    accent = Color(0xFF00E5FF),
    onAccent = Color(0xFF06000F),
    ok = Color(0xFF39FF9E),
    warn = Color(0xFFFFD23F),
    err = Color(0xFFFF3B8B),
    radius = 8,
    isDark = true,
)

/**
 * Terminal uses one value for both accent and ok, so success states look the same as accented
 * ones.
 */
val TerminalPalette = BBPalette(
    bg = Color(0xFF000A02),
    surface = Color(0xFF04140A),
    surface2 = Color(0xFF06200F),
    border = Color(0xFF1F8F3F),
    text = Color(0xFF41FF7A),
    muted = Color(0xFF1FB04F),
    accent = Color(0xFF7DFF9F),
    onAccent = Color(0xFF021006),
    ok = Color(0xFF7DFF9F),
    warn = Color(0xFFD7FF3F),
    err = Color(0xFFFF5D5D),
    radius = 0,
    isDark = true,
)

/**
 * Blueprint reuses its bg value as onAccent and its accent value as warn.
 */
val BlueprintPalette = BBPalette(
    bg = Color(0xFF082A4D),
    surface = Color(0xFF0C3460),
    surface2 = Color(0xFF114576),
    border = Color(0xFF6FB8FF),
    text = Color(0xFFEAF4FF),
    muted = Color(0xFF9CC6F0),
    accent = Color(0xFFFFD24A),
    onAccent = Color(0xFF082A4D),
    ok = Color(0xFF7FFFD4),
    warn = Color(0xFFFFD24A),
    err = Color(0xFFFF9A8A),
    radius = 0,
    isDark = true,
)

/**
 * Sunset has the largest radius, 12, and reuses its bg value as onAccent.
 */
val SunsetPalette = BBPalette(
    bg = Color(0xFF2A1138),
    surface = Color(0xFF3A1A4E),
    surface2 = Color(0xFF4D2363),
    border = Color(0xFFFF8EC7),
    text = Color(0xFFFFF0FB),
    muted = Color(0xFFE0A9D6),
    accent = Color(0xFFFFB347),
    onAccent = Color(0xFF2A1138),
    ok = Color(0xFF7EF0C4),
    warn = Color(0xFFFFD76A),
    err = Color(0xFFFF6B8E),
    radius = 12,
    isDark = true,
)

/**
 * The when has no else branch, so adding a BBTheme entry fails to compile until it is given a
 * palette here.
 */
fun paletteFor(theme: BBTheme): BBPalette = when (theme) {
    BBTheme.Light -> LightPalette
    BBTheme.Dark -> DarkPalette
    BBTheme.Neon -> NeonPalette
    BBTheme.Terminal -> TerminalPalette
    BBTheme.Blueprint -> BlueprintPalette
    BBTheme.Sunset -> SunsetPalette
}
