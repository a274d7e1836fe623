/*
 * Lays out acceptance criteria as a vertical list, each row a diamond glyph in the accent colour
 * beside the criterion text in the text colour.
 */
package com.briverel.bountyboard.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.briverel.bountyboard.ui.theme.BBPalette

class TaskAcceptanceCriteria(
    private val criteria: List<String>,
    private val p: BBPalette,
) {
    @Composable
    fun Content() {
        // Rows sit 6dp apart; an empty criteria list yields an empty column.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (criterion in criteria) {
                // Top alignment keeps the glyph level with the first line when a long criterion
                // wraps.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Text("◆", color = p.accent, style = MaterialTheme.typography.bodyMedium)
                    Text(criterion, color = p.text, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
