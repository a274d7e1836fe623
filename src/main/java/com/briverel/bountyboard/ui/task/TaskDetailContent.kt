/*
 * Renders the body of a task detail screen as one vertical column. From top to bottom it shows the
 * bounty and status, the title, an optional external-reference row, a divider, a row of budget,
 * coefficient and origin stats, and the assignee when there is one. All content comes from the
 * given Task and palette. The UriHandler is used only when the external row is tapped, and the
 * view model only to turn a human assignee's user id into a name.
 */
package com.briverel.bountyboard.ui.task

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.briverel.bountyboard.data.model.Task
import com.briverel.bountyboard.ui.components.BBBadge
import com.briverel.bountyboard.ui.components.BountyChip
import com.briverel.bountyboard.ui.components.Hairline
import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.components.StatusBadge
import com.briverel.bountyboard.ui.theme.BBPalette
import com.briverel.bountyboard.ui.util.formatBounty
import java.util.Locale

@Composable
fun TaskDetailContent(
    task: Task,
    p: BBPalette,
    uriHandler: UriHandler,
    model: TaskDetailViewModel,
) {
    // Children are spaced 10dp apart, so no section adds its own vertical padding.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Bounty + status.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BountyChip(task.bounty, large = true)
            StatusBadge(task.status)
        }

        // Title.
        Text(task.title, style = MaterialTheme.typography.headlineMedium, color = p.text)

        // External key.
        task.external?.let { ext ->
            if (!ext.key.isNullOrBlank()) {
                // The row appears only when the key is non-blank, but it is clickable only when
                // the url is non-blank, so a key without a link is shown but does nothing when
                // tapped.
                Row(
                    modifier = Modifier
                        .clickable(enabled = !ext.url.isNullOrBlank()) {
                            // The url is still nullable inside the lambda, so it is checked again;
                            // a blank url never gets here because the click is disabled.
                            ext.url?.let { uriHandler.openUri(it) }
                        },
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Link,
                        contentDescription = null,
                        tint = p.muted,
                        modifier = Modifier.size(14.dp),
                    )
                    Text(
                        text = "${ext.system ?: ""} ${ext.key}".trim(),
                        style = MaterialTheme.typography.labelSmall,
                        color = p.muted,
                    )
                    // An orphaned reference gets an error-colored badge beside the key.
                    if (ext.orphaned) {
                        BBBadge(
                            text = "Orphaned",
                            color = p.err,
                        )
                    }
                }
            }
        }

        Hairline()

        // Stats row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Budget and coefficient share formatBounty, and only the budget gets the glyph
            // prefix.
            MetaStat("Budget", "◈ " + formatBounty(task.budget))
            MetaStat("Coefficient", formatBounty(task.effortCoefficient))
            MetaStat(
                "Origin",
                task.origin.replaceFirstChar { ch -> ch.uppercase(Locale.ROOT) },
            )
        }

        // Assignee.
        task.assignee?.let { assignee ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SectionLabel(text = "Assignee")
                // Only the exact string "ai" shows the badge; any other kind, including "AI",
                // shows the name that model.nameFor returns.
                if (assignee.kind == "ai") {
                    BBBadge(
                        text = "AI performer",
                        color = p.accent,
                    )
                } else {
                    Text(
                        text = model.nameFor(assignee.userId),
                        style = MaterialTheme.typography.bodyMedium,
                        color = p.text,
                    )
                }
            }
        }
    }
}
