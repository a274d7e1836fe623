/*
 * Draws a titled list from a JSON array inside a composable invoke: object elements each become a
 * row with an optional health dot, a label and an optional state tag, other elements show as their
 * raw JSON text, and a hairline separates neighbours.
 */
package com.briverel.bountyboard.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.briverel.bountyboard.ui.components.Hairline
import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.theme.BBPalette
import com.briverel.bountyboard.ui.theme.SplineMono
import com.google.gson.JsonElement

/** A JSON status list — each worker/service a dot + id/name + a small state tag. */
internal class ServiceStatusList(private val title: String, private val workers: JsonElement, private val p: BBPalette) {
    @Composable operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionLabel(title)
            // Gson's asJsonArray throws if workers is not an array, so callers must pass a JSON array.
            workers.asJsonArray.forEachIndexed { i, w ->
                if (i > 0) Hairline()
                // Non-object entries take the raw-text branch below instead of failing.
                if (w.isJsonObject) {
                    val worker = w.asJsonObject
                    val health = worker.bool("healthy")
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A null health draws no dot; true picks p.ok and false p.err.
                        if (health != null) StatusDot(if (health) p.ok else p.err)
                        // The label falls back from id to name to a 1-based position, so the third
                        // element lacking both reads "worker 3".
                        Text(worker.str("id") ?: worker.str("name") ?: "worker ${i + 1}", style = MaterialTheme.typography.bodyMedium, color = p.text)
                        // The state tag appears only when a value is present.
                        worker.str("state")?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = p.muted, fontFamily = SplineMono) }
                    }
                } else Text(w.toString(), style = MaterialTheme.typography.bodySmall, color = p.muted, fontFamily = SplineMono)
            }
        }
    }
}
