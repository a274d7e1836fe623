/*
 * Renders one service's status as a labelled column, picking a layout from the shape of the Gson
 * element it is given. The caller passes the entry's key, which becomes the section label above
 * the body.
 */
package com.briverel.bountyboard.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.theme.BBPalette
import com.briverel.bountyboard.ui.theme.SplineMono
import com.google.gson.JsonElement

// ── Service status ────────────────────────────────────────────────────────────

// Objects render as key/value rows, primitives as a queue depth, anything else as raw JSON.
@Composable
internal fun AdminServiceStatusBlock(key: String, el: JsonElement, palette: BBPalette) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(key)
        // Objects are checked first; JsonNull and arrays are neither object nor primitive, so they
        // fall to the raw branch and print as null or bracketed JSON.
        when {
            el.isJsonObject -> {
                val obj = el.asJsonObject
                // Entries appear in the object's own order, and each value uses toString, so
                // nested objects show as compact JSON and string values keep their quotes.
                obj.entrySet().forEach { (k, v) ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // With SpaceBetween and Top alignment, the key stays level with the first
                        // line of a wrapping value.
                        Text(
                            text = k,
                            color = palette.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = v.toString(),
                            color = palette.text,
                            fontFamily = SplineMono,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // asString drops quotes, so 12 or "12" both show as Depth: 12, and true shows as
            // Depth: true.
            el.isJsonPrimitive -> Text(
                "Depth: ${el.asString}",
                color = palette.text,
                fontFamily = SplineMono,
                style = MaterialTheme.typography.bodyMedium,
            )
            else -> Text(
                el.toString(),
                color = palette.muted,
                fontFamily = SplineMono,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
