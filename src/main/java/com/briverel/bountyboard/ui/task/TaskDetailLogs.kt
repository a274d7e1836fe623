/*
 * Shows a task's time logs as a column: a header with the summed minutes of all entries, then one
 * row per entry with its note on the left and its formatted duration on the right.
 */
package com.briverel.bountyboard.ui.task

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

import com.briverel.bountyboard.data.model.TimeLogEntry
import com.briverel.bountyboard.ui.theme.BBPalette
import com.briverel.bountyboard.ui.util.formatMinutes

@Composable
fun TaskDetailLogs(logs: List<TimeLogEntry>, palette: BBPalette) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Sums every entry's minutes, e.g. 30 and 45 give 75; an empty list gives 0.
        val total = logs.sumOf { it.minutes }
        Text(
            "Total: ${formatMinutes(total)}",
            style = MaterialTheme.typography.titleSmall,
            color = palette.accent,
        )
        // Rows appear in the list's own order, with no sorting or grouping.
        logs.forEach { e ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    e.note?.ifBlank { "—" } ?: "—",
                    style = MaterialTheme.typography.bodyMedium,
                    color = palette.text,
                )
                Text(
                    formatMinutes(e.minutes),
                    style = MaterialTheme.typography.bodyMedium,
                    color = palette.muted,
                )
            }
        }
    }
}
