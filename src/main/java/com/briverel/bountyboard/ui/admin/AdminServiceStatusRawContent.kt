/*
 * Renders a "Raw" section that lists each key and JSON value from the given entries, in list
 * order, with hairlines drawn between entries. The key is shown as a title and the value, passed
 * through rawValue, is shown in a muted monospace font beneath it.
 */
package com.briverel.bountyboard.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

/**
 * Implementing the composable function type lets an instance be passed wherever composable content
 * is expected.
 */
internal class AdminServiceStatusRawContent(
    private val rest: List<Map.Entry<String, JsonElement>>,
    private val palette: BBPalette,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SectionLabel("Raw")
            // A Hairline goes before every entry except the first, so separators fall only between
            // rows; an empty list shows just the label.
            rest.forEachIndexed { i, (k, v) ->
                if (i > 0) Hairline()
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(k, color = palette.text, style = MaterialTheme.typography.titleSmall)
                    Text(rawValue(v), color = palette.muted, fontFamily = SplineMono, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
