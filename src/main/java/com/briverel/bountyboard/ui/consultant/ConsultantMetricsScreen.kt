/*
 * Turns a loosely shaped JSON metrics object from the view model into a scrollable dashboard.
 * ConsultantMetricsScreen reads vm.data inside ScreenState and pulls numeric scalars through num
 * and lists through arr, parseBreakdowns and parseSeries. These become StatCard, Breakdown and
 * SeriesPoint values, which feed Hero, StatGrid, BarChart and BreakdownList in that order.
 * Missing, null or wrongly typed fields are dropped or defaulted rather than thrown, so a partial
 * payload still renders. A null payload, or one with nothing usable, shows the same empty state.
 */
package com.briverel.bountyboard.ui.consultant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QueryStats
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.EmptyState
import com.briverel.bountyboard.ui.components.Hairline
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.developer.StatCard
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.theme.Fraunces
import com.briverel.bountyboard.ui.theme.SplineMono
import com.briverel.bountyboard.ui.util.formatBounty
import com.briverel.bountyboard.ui.util.formatMinutes
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.roundToInt

// Keys shown first, in this order; any other numeric keys are shown after them.
private val KNOWN_KEYS = listOf(
    "totalBounty", "tasksCompleted", "approvalRate", "avgLeadTimeHours",
    "boardDepth", "timeLoggedMinutes",
)

/** Reads a numeric primitive, or null when it is missing or not a number. */
private fun JsonObject.num(key: String): Double? = this[key]?.takeIf { !it.isJsonNull }?.let {
    // runCatching covers primitives that are not numbers: a string such as "12.5" parses to 12.5,
    // while "n/a" or a boolean throws and becomes null, so the key is treated as absent.
    runCatching { if (it.isJsonPrimitive) it.asDouble else null }.getOrNull()
}

/**
 * Numbers and booleans come back as their text. Objects and arrays give null.
 */
private fun JsonObject.str(key: String): String? = this[key]?.takeIf { !it.isJsonNull }?.let {
    runCatching { if (it.isJsonPrimitive) it.asString else null }.getOrNull()
}

/**
 * A non-array value gives null rather than throwing, so a malformed list field is treated as
 * missing.
 */
private fun JsonObject.arr(key: String): JsonArray? =
    this[key]?.takeIf { !it.isJsonNull && it.isJsonArray }?.asJsonArray

/** Renders `camelCaseKey` as a human label ("camelCaseKey" -> "Camel Case Key"). */
private fun humanize(key: String): String =
    key.replace(Regex("([a-z])([A-Z])"), "$1 $2").replace('_', ' ')
        .replaceFirstChar { it.uppercase() }

/** Maps the known scalar keys to a labelled, formatted stat; defaults generically. */
private fun statFor(key: String, v: Double): StatCard = when (key) {
    "totalBounty" -> StatCard("Total bounty", "◈ ${formatBounty(v)}")
    "tasksCompleted" -> StatCard("Tasks completed", v.roundToInt().toString())
    "approvalRate" -> StatCard("Approval rate", formatBounty(if (v <= 1.0) v * 100 else v) + "%")
    "avgLeadTimeHours" -> StatCard("Avg lead time", formatBounty(v) + "h")
    "boardDepth" -> StatCard("Board depth", v.roundToInt().toString())
    "timeLoggedMinutes" -> StatCard("Time logged", formatMinutes(v.roundToInt()))
    else -> StatCard(humanize(key), if (v == v.toLong().toDouble()) v.toLong().toString() else formatBounty(v))
}

/**
 * Keeps only object elements that have a label, tried as label, then key, then name. A missing
 * total becomes 0.0, and the task count is rounded, so 2.6 becomes 3. A null array gives an empty
 * list.
 */
private fun parseBreakdowns(arr: JsonArray?): List<Breakdown> = arr?.mapNotNull { el ->
    if (!el.isJsonObject) return@mapNotNull null
    val o = el.asJsonObject
    val label = o.str("label") ?: o.str("key") ?: o.str("name") ?: return@mapNotNull null
    Breakdown(label, o.num("totalBounty") ?: 0.0, (o.num("tasksCompleted") ?: 0.0).roundToInt())
} ?: emptyList()

/**
 * Unlike breakdowns, points are never dropped for lacking a label: bucket falls back to an empty
 * string. The amount is tried as amount, then totalBounty, then count, and finally 0.0.
 */
private fun parseSeries(arr: JsonArray?): List<SeriesPoint> = arr?.mapNotNull { el ->
    if (!el.isJsonObject) return@mapNotNull null
    val o = el.asJsonObject
    val bucket = o.str("bucket") ?: o.str("label") ?: o.str("date") ?: ""
    val amount = o.num("amount") ?: o.num("totalBounty") ?: o.num("count") ?: 0.0
    SeriesPoint(bucket, amount)
} ?: emptyList()

@Composable
fun ConsultantMetricsScreen() {
    val container = LocalAppContainer.current
    // The factory lambda runs only when no instance exists for this owner, so the container is
    // captured once and later recompositions reuse the same view model.
    val vm: ConsultantMetricsViewModel = viewModel {
        ConsultantMetricsViewModel(container)
    }

    // Retry calls vm.load() again. The content lambda below reads vm.data afresh on each
    // recomposition.
    ScreenState(
        loading = vm.loading,
        error = vm.error,
        onRetry = { vm.load() },
    ) {
        val root = vm.data
        // A null payload shows the empty state, and return@ScreenState leaves only this content
        // lambda.
        if (root == null) {
            EmptyState(
                title = "No metrics yet",
                subtitle = "Aggregated bounty and throughput numbers appear once your projects have activity.",
                icon = Icons.Outlined.QueryStats,
            )
            return@ScreenState
        }

        // Scalars: the known keys first, then any other numeric scalars.
        val scalarKeys = KNOWN_KEYS.filter { root.num(it) != null } +
            root.keySet().filter { it !in KNOWN_KEYS && root.num(it) != null }
        // The !! cannot fail because scalarKeys holds only keys whose num was non-null. For
        // {"tasksCompleted":4,"foo":2,"totalBounty":"x"}, totalBounty is skipped, leaving
        // tasksCompleted and then foo.
        val stats = scalarKeys.map { statFor(it, root.num(it)!!) }
        val byDeveloper = parseBreakdowns(root.arr("byDeveloper"))
        // The project breakdown is read from the byCustomer field.
        val byProject = parseBreakdowns(root.arr("byCustomer"))
        val series = parseSeries(root.arr("series"))

        // Covers a non-null object with nothing usable in it, such as {} or one holding only
        // strings and nested objects.
        if (stats.isEmpty() && byDeveloper.isEmpty() && byProject.isEmpty() && series.isEmpty()) {
            EmptyState(
                title = "No metrics yet",
                subtitle = "Aggregated bounty and throughput numbers appear once your projects have activity.",
                icon = Icons.Outlined.QueryStats,
            )
            return@ScreenState
        }

        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Hero card with the total bounty, when present.
            root.num("totalBounty")?.let { Hero(it) }

            // A 2-column grid of the remaining scalar stats.
            val grid = stats.filterNot { it.label == "Total bounty" }
            // Total bounty is already shown by the hero, so it is filtered out by label. A generic
            // key such as total_bounty humanizes to the same label and is dropped as well.
            if (grid.isNotEmpty()) StatGrid(grid)

            // Each section and its label appear only when it has data, in the fixed order of
            // series, developers and then projects.
            if (series.isNotEmpty()) {
                SectionLabel("Over time")
                BarChart(series)
            }
            if (byDeveloper.isNotEmpty()) {
                SectionLabel("By developer")
                BreakdownList(byDeveloper)
            }
            if (byProject.isNotEmpty()) {
                SectionLabel("By project")
                BreakdownList(byProject)
            }
        }
    }
}

@Composable
private fun Hero(totalBounty: Double) {
    // Receives the raw number rather than the StatCard, so it formats the value itself with the
    // same ◈ prefix.
    val c = BB.colors
    BBCard(modifier = Modifier.fillMaxWidth(), topStrip = true) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth(),
        ) {
            SectionLabel("Total bounty awarded")
            Text(
                text = "◈ ${formatBounty(totalBounty)}",
                style = MaterialTheme.typography.displayLarge,
                fontFamily = Fraunces,
                fontWeight = FontWeight.Bold,
                color = c.accent,
            )
        }
    }
}

@Composable
private fun StatGrid(stats: List<StatCard>) {
    // Rows of two stat cards; a lone card keeps half the width.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // chunked(2) splits five stats into rows of 2, 2 and 1.
        stats.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                row.forEach { StatCardView(it, Modifier.weight(1f)) }
                // An empty Box with equal weight fills the second slot, so a lone card keeps half
                // the row instead of stretching across it.
                if (row.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun StatCardView(stat: StatCard, modifier: Modifier = Modifier) {
    val c = BB.colors
    // The caller's modifier carries the row weight, so cards in a row share the width equally.
    BBCard(modifier = modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SectionLabel(stat.label)
            // A single line with ellipsis keeps long formatted values from wrapping and
            // unbalancing the grid.
            Text(
                text = stat.value,
                style = MaterialTheme.typography.headlineMedium,
                fontFamily = Fraunces,
                fontWeight = FontWeight.Bold,
                color = c.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun BreakdownList(items: List<Breakdown>) {
    val c = BB.colors
    BBCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The index is needed only to skip the divider after the last row.
            items.forEachIndexed { index, b ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // weight(1f) lets the label take the leftover width and truncate, so the count
                    // and amount on the right are never squeezed.
                    Text(
                        text = b.label,
                        style = MaterialTheme.typography.bodyMedium,
                        color = c.text,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            text = "${b.tasksCompleted} done",
                            style = MaterialTheme.typography.labelSmall,
                            color = c.muted,
                        )
                        Text(
                            text = "◈ ${formatBounty(b.totalBounty)}",
                            style = MaterialTheme.typography.bodyMedium,
                            fontFamily = SplineMono,
                            fontWeight = FontWeight.Bold,
                            color = c.accent,
                        )
                    }
                }
                // Dividers go between rows only, so a single item has none.
                if (index < items.lastIndex) Hairline()
            }
        }
    }
}

@Composable
private fun BarChart(series: List<SeriesPoint>) {
    val c = BB.colors
    // Uses the largest amount across the whole series, or 1.0 when the series is empty or every
    // amount is at most 0, which avoids dividing by zero. For [0, 0], max is 1.0 and every bar
    // gets the minimum height.
    val max = series.maxOfOrNull { it.amount }?.takeIf { it > 0.0 } ?: 1.0
    BBCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(140.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Only the last 16 points are drawn, but max is computed over the whole series, so a
            // larger earlier point shortens the visible bars.
            series.takeLast(16).forEach { p ->
                val fraction = (p.amount / max).toFloat().coerceIn(0.02f, 1f)
                // The fraction is amount / max, clamped to 0.02..1. For amounts 5 and 20 with max
                // 20, it gives 0.25 and 1.0. A zero or negative amount still draws a 2% sliver.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This weighted Box takes the column's height minus the label and
                    // bottom-aligns the bar, so bars of different heights share a baseline.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        // fillMaxHeight(fraction) is relative to the weighted Box above. The clip
                        // comes before background so the fill is rounded to match the border.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(fraction)
                                .clip(RoundedCornerShape(c.radius.dp))
                                .background(c.accent)
                                .border(1.dp, c.border, RoundedCornerShape(c.radius.dp)),
                        )
                    }
                    // Keeps only the last five characters of the bucket so labels fit narrow
                    // columns. An empty bucket shows as blank.
                    Text(
                        text = p.bucket.takeLast(5),
                        style = MaterialTheme.typography.labelSmall,
                        color = c.muted,
                        maxLines = 1,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
