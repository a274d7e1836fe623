package com.briverel.bountyboard.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.briverel.bountyboard.R

// Font families — the three faces.
val Fraunces = FontFamily(
    Font(R.font.fraunces_regular, FontWeight.Normal),
    Font(R.font.fraunces_semibold, FontWeight.SemiBold),
    Font(R.font.fraunces_bold, FontWeight.Bold),
)

/**
 * When a style asks for a weight a family doesn't list, such as Fraunces at Medium, the nearest
 * listed face is used instead.
 */
val Schibsted = FontFamily(
    Font(R.font.schibsted_regular, FontWeight.Normal),
    Font(R.font.schibsted_medium, FontWeight.Medium),
    Font(R.font.schibsted_bold, FontWeight.Bold),
)

/**
 * Used here at Medium weight by labelMedium, labelSmall and KickerStyle. Their letter spacing is
 * in em, so it scales with font size: 0.12em at 10sp is 1.2sp, and 0.28em at 11sp is about 3.1sp.
 */
val SplineMono = FontFamily(
    Font(R.font.spline_mono_regular, FontWeight.Normal),
    Font(R.font.spline_mono_medium, FontWeight.Medium),
    Font(R.font.spline_mono_bold, FontWeight.Bold),
)

/**
 * M3 typescale (displaySmall left at its default) wired so that the
 * `MaterialTheme.typography.*` roles are sensible if they're used:
 *   • display | headline | title-large → Fraunces
 *   • title-medium, title-small, label-large → Schibsted bold
 *   • body-* → Schibsted regular
 *   • label-medium, label-small → SplineMono
 */
val BBTypography = Typography(
    // display — Fraunces bold
    displayLarge = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.Bold, fontSize = 40.sp, lineHeight = 44.sp),
    displayMedium = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.Bold, fontSize = 32.sp, lineHeight = 36.sp),
    // headline — Fraunces semibold
    headlineLarge = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.SemiBold, fontSize = 30.sp, lineHeight = 35.sp),
    headlineMedium = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 27.sp),
    headlineSmall = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.SemiBold, fontSize = 18.sp, lineHeight = 23.sp),
    // title — large = Fraunces; medium/small = Schibsted bold
    titleLarge = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 25.sp),
    titleMedium = TextStyle(fontFamily = Schibsted, fontWeight = FontWeight.Bold, fontSize = 16.sp, lineHeight = 22.sp),
    titleSmall = TextStyle(fontFamily = Schibsted, fontWeight = FontWeight.Bold, fontSize = 14.sp, lineHeight = 20.sp),
    // body — Schibsted regular
    bodyLarge = TextStyle(fontFamily = Schibsted, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp, letterSpacing = 0.005.em),
    bodyMedium = TextStyle(fontFamily = Schibsted, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 21.sp, letterSpacing = 0.005.em),
    bodySmall = TextStyle(fontFamily = Schibsted, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 18.sp),
    // label — Schibsted bold for large, mono for medium/small
    labelLarge = TextStyle(fontFamily = Schibsted, fontWeight = FontWeight.Bold, fontSize = 13.sp, lineHeight = 16.sp, letterSpacing = 0.06.em),
    labelMedium = TextStyle(fontFamily = SplineMono, fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 14.sp, letterSpacing = 0.09.em),
    labelSmall = TextStyle(fontFamily = SplineMono, fontWeight = FontWeight.Medium, fontSize = 10.sp, lineHeight = 13.sp, letterSpacing = 0.12.em),
)

// Standalone styles for kickers and stat values.
val KickerStyle = TextStyle(fontFamily = SplineMono, fontWeight = FontWeight.Medium, fontSize = 11.sp, letterSpacing = 0.28.em)
/**
 * lineHeight is left unspecified, so it is taken from whatever style this is merged with. The size
 * matches headlineLarge, but not its 35sp line height.
 */
val StatValueStyle = TextStyle(fontFamily = Fraunces, fontWeight = FontWeight.Bold, fontSize = 30.sp)
