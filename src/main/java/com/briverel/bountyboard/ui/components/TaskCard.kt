package com.briverel.bountyboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChecklistRtl
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briverel.bountyboard.data.model.Task
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.util.htmlToPlain
import com.briverel.bountyboard.ui.util.parseInstant

/**
 * Shared task-row component, so title/bounty/status/description render identically wherever a
 * task row appears.
 *
 * The primary status line (bounty-value chip) is the same on every row. Extras are
 * slot/param-filled:
 *  - [showStatus] — shows a [StatusBadge] in the primary row.
 *  - [showAge] — appends the [AgeBadge] colour-ramp beside the bounty chip.
 *  - [customerName] / external-key chip / acceptance-criteria count — the second line.
 *  - [footer] — trailing extras under the columns, after a small spacer.
 */
@Composable
fun TaskCard(
    task: Task,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    customerName: String? = null,
    showStatus: Boolean = false,
    showAge: Boolean = false,
    footer: (@Composable () -> Unit)? = null,
) {
    val p = BB.colors
    BBCard(modifier.fillMaxWidth(), onClick = onClick, padding = PaddingValues(16.dp), topStrip = true) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Primary status line: the bounty-value chip, optionally followed by the age
            // colour-ramp, an orphaned marker and a status badge.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // SpaceBetween keeps the chip at the start and pushes the badges to the end.
                BountyChip(task.bounty)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (showAge) AgeBadge(task)
                    // A null external or orphaned flag counts as not orphaned. This badge shows
                    // whether or not showStatus is set.
                    if (task.external?.orphaned == true) {
                        BBBadge("Orphaned", color = p.err)
                    }
                    if (showStatus) {
                        StatusBadge(task.status)
                    }
                }
            }
            Text(
                task.title,
                style = MaterialTheme.typography.titleLarge,
                color = p.text,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank description emits nothing, so the Column adds no empty 8dp gap for it.
            if (task.description.isNotBlank()) {
                Text(
                    task.description.htmlToPlain(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = p.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Second line: customer name, external-key chip and an acceptance-criteria count.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (customerName != null) {
                    Text(customerName, style = MaterialTheme.typography.labelSmall, color = p.muted, maxLines = 1)
                }
                task.external?.key?.let { key ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        // The icon has no content description because the key text beside it
                        // carries the meaning.
                        Icon(Icons.Outlined.Link, contentDescription = null, Modifier.height(13.dp).width(13.dp), tint = p.muted)
                        Text(key, style = MaterialTheme.typography.labelSmall, color = p.muted)
                    }
                }
                // A null criteria list counts as zero, so the chip is hidden rather than showing
                // "0 AC".
                val acCount = task.acceptanceCriteria?.size ?: 0
                if (acCount > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        Icon(Icons.Outlined.ChecklistRtl, contentDescription = null, Modifier.height(13.dp).width(13.dp), tint = p.muted)
                        Text("$acCount AC", style = MaterialTheme.typography.labelSmall, color = p.muted)
                    }
                }
            }
            if (footer != null) {
                // The Column's 8dp spacing applies on both sides of this spacer, so the footer
                // sits 18dp below the second line.
                Spacer(Modifier.height(2.dp))
                footer()
            }
        }
    }
}

/**
 * Age colour ramp: nothing under 7 days old, a warn-toned badge at ≥7 days and an err-toned one
 * at ≥14. Computed from [Task.publishedAt]; shows nothing if that can't be parsed.
 */
@Composable
private fun AgeBadge(task: Task) {
    val c = BB.colors
    // An unparseable or missing publish time shows no badge, and the rest of the row still
    // renders.
    val published = parseInstant(task.publishedAt) ?: return
    // Integer division truncates to whole days, so 13.9 days counts as 13 and shows "7d+". A
    // publishedAt in the future gives a negative count and no badge.
    val days = ((System.currentTimeMillis() - published.time) / 86_400_000L).toInt()
    // The 14-day branch must come first, or every task of 14 days or more would stop at "7d+".
    when {
        days >= 14 -> BBBadge("14d+", color = c.err)
        days >= 7 -> BBBadge("7d+", color = c.warn)
        else -> Unit
    }
}
