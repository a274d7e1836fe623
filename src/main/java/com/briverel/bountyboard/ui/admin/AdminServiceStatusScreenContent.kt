/*
 * Renders the admin service status payload as cards inside the caller's Column, one section per
 * top-level key of the Gson object. Keys claimed by the service, worker and queue blocks are
 * recorded in handledKeys, and every other key lands in the closing "Other signals" card. The
 * Refresh button calls the view model's load, and the new status recomposes this content.
 */
package com.briverel.bountyboard.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.Hairline
import com.briverel.bountyboard.ui.theme.BBPalette
import com.google.gson.JsonObject

@Composable
internal fun ColumnScope.AdminServiceStatusScreenContent(
    status: JsonObject,
    p: BBPalette,
    vm: AdminServiceStatusViewModel,
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Service status", style = MaterialTheme.typography.headlineMedium, color = p.text)
        // load clears the error and sets loading before it launches a new fetch.
        BBButton("Refresh", { vm.load() }, style = BBButtonStyle.Default, leadingIcon = Icons.Outlined.Refresh, small = true)
    }

    // Keys shown by a dedicated card; everything else goes to the generic card at the end
    val handledKeys = mutableSetOf<String>()

    // A key is marked handled only when its value is a JSON object, so "atomizer": "down" is
    // skipped here and appears under Other signals. If both "workPerformer" and "work_performer"
    // are present, each gets its own card.
    listOf("atomizer", "workPerformer", "work_performer").forEach { key ->
        status[key]?.takeIf { it.isJsonObject }?.asJsonObject?.let { obj ->
            handledKeys += key
            ServiceCard(key, obj)
        }
    }

    // Only arrays are taken, and any other value for these keys falls through to the generic card.
    listOf("syncWorkers", "workers").forEach { key ->
        status[key]?.takeIf { it.isJsonArray }?.let { arr ->
            handledKeys += key
            BBCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One row per worker: health dot, id or name, state tag.
                    ServiceStatusList(humanize(key), arr, p)()
                    // An empty array still renders the card, with this line shown below the list.
                    if (arr.asJsonArray.isEmpty) Text("No workers online.", style = MaterialTheme.typography.bodySmall, color = p.muted)
                }
            }
        }
    }

    // Any element type is accepted here, so a queue key that is present is always marked handled.
    listOf("queues", "jobQueue", "queueDepth").forEach { key ->
        status[key]?.let { el ->
            handledKeys += key
            BBCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The title splits on underscores and capitalises the first letter of each
                    // part, so "queueDepth" becomes "QueueDepth".
                    Text(key.split("_").joinToString(" ") { part -> part.replaceFirstChar { it.uppercase() } }, style = MaterialTheme.typography.titleSmall, color = p.text)
                    Hairline()
                    // An object value gives one row per entry, with a muted label and a bold
                    // value. Any other element is shown as a single raw line.
                    if (el.isJsonObject) {
                        el.asJsonObject.entrySet().forEach { (k, v) ->
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(humanize(k), style = MaterialTheme.typography.bodySmall, color = p.muted)
                                Text(rawValue(v), style = MaterialTheme.typography.bodySmall, color = p.text, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    } else {
                        Text(rawValue(el), style = MaterialTheme.typography.bodySmall, color = p.text)
                    }
                }
            }
        }
    }

    // handledKeys is rebuilt on each composition, so this filter must run after all the dedicated
    // blocks. Leftover entries keep the object's iteration order.
    val rest = status.entrySet().filter { it.key !in handledKeys }
    // The card is left out entirely when the blocks above consumed every key.
    if (rest.isNotEmpty()) {
        BBCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Other signals", style = MaterialTheme.typography.titleSmall, color = p.text)
                Hairline()
                rest.forEach { (k, v) ->
                    Text("${humanize(k)}  ${rawValue(v)}", style = MaterialTheme.typography.bodySmall, color = p.muted)
                }
            }
        }
    }
}
