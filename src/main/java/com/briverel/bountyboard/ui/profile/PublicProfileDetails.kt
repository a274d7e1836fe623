/*
 * Shows a "Details" section with one full-width row per map entry, the key on the left and its
 * value pushed to the right edge.
 */
package com.briverel.bountyboard.ui.profile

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
import com.briverel.bountyboard.ui.components.Hairline
import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.theme.BBPalette

@Composable
internal fun PublicProfileDetails(extra: Map<String, Any?>, palette: BBPalette) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel("Details")
        // Rows follow the map's own iteration order, and an empty map shows only the label. A
        // hairline goes before every row except the first, so n entries get n-1 dividers; three
        // entries get two.
        extra.entries.forEachIndexed { i, (k, v) ->
            if (i > 0) Hairline()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(k, style = MaterialTheme.typography.labelSmall, color = palette.muted)
                // A null value appears as the text "null", because Kotlin's toString on Any?
                // returns that string.
                Text(v.toString(), style = MaterialTheme.typography.bodyMedium, color = palette.text)
            }
        }
    }
}
