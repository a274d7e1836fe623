package com.briverel.bountyboard.ui.theme

import androidx.compose.foundation.layout.offset
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Solid rounded shadow drawn behind the content, shifted by [offset] on both axes.
 */
fun Modifier.hardShadow(palette: BBPalette, offset: Dp = 3.dp, cornerRadius: Dp = 2.dp): Modifier =
    drawBehind {
        val offsetPx = offset.toPx()
        val radiusPx = cornerRadius.toPx()
        // Dark palettes use translucent black; the light palette uses its own border at 45% alpha.
        val shadowColor =
            if (palette.isDark) Color.Black.copy(alpha = 0.55f)
            else palette.border.copy(alpha = 0.45f)
        // The shadow is the same size as the content and only shifted. It shows as a band offset
        // wide on the right and bottom; for example, 3.dp at density 2 gives 6px.
        drawRoundRect(
            color = shadowColor,
            topLeft = Offset(offsetPx, offsetPx),
            size = Size(size.width, size.height),
            cornerRadius = CornerRadius(radiusPx, radiusPx),
        )
    }

/** Pressed-state translate: shifts the content by [amount] on both axes while [pressed]. */
fun Modifier.pressTranslate(pressed: Boolean, amount: Dp = 2.dp): Modifier =
    if (pressed) this.offset(x = amount, y = amount) else this
