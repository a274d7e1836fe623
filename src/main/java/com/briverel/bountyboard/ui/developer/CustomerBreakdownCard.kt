/*
 * Draws a full-width card headed "By project" with one row per entry in byCustomer, in list order,
 * each showing the entry's label and its bounty chip.
 */
package com.briverel.bountyboard.ui.developer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.briverel.bountyboard.ui.components.BountyChip
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.Kicker
import com.briverel.bountyboard.ui.theme.BBPalette

/**
 * Declared on LazyItemScope, so it can only be called inside a lazy list item; p supplies the
 * label's text colour.
 */
@Composable
private fun LazyItemScope.CustomerBreakdownCard(
    byCustomer: List<CustomerRow>,
    p: BBPalette,
) {
    BBCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Kicker("By project")
            // An empty list leaves only the heading, with no placeholder row.
            byCustomer.forEach { r ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A blank label shows as a dash, and weight(1f) gives the label whatever width
                    // the chip leaves. The label is cut to one ellipsized line so the chip stays
                    // visible.
                    Text(
                        text = r.label.ifBlank { "—" },
                        color = p.text,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    BountyChip(r.totalBounty)
                }
            }
        }
    }
}
