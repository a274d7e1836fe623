/*
 * Lists timeline entries as full-width rows, with the event label at the left and its age at the
 * right. Each event goes through statusLabel, which swaps underscores for spaces and capitalises
 * the first letter. Each time goes through relativeTime, so a null time shows as empty and
 * unparsable text shows as written.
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

import com.briverel.bountyboard.data.model.TimelineEntry
import com.briverel.bountyboard.ui.theme.BBPalette
import com.briverel.bountyboard.ui.util.relativeTime
import com.briverel.bountyboard.ui.util.statusLabel

@Composable
fun TimelineList(entries: List<TimelineEntry>, palette: BBPalette) {
    // An empty list gives an empty column, with no placeholder text, unlike the comment list.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Rows follow the list's own order, with no sorting here.
        entries.forEach { e ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // "claim_requested" reads "Claim requested"; an entry without an event shows the dash.
                Text(
                    e.event?.let { statusLabel(it) } ?: "—",
                    style = MaterialTheme.typography.bodyMedium,
                    color = palette.text,
                )
                // SpaceBetween pushes the age to the right edge, and top alignment keeps it level
                // with the first line of a wrapped label.
                Text(
                    relativeTime(e.at),
                    style = MaterialTheme.typography.bodyMedium,
                    color = palette.muted,
                )
            }
        }
    }
}
