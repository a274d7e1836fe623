/*
 * Renders a developer metrics dashboard from a loosely typed Gson JsonObject held by the view
 * model. ScreenState handles loading and error first, then the content lambda turns known keys
 * into formatted stat cards, turns any other numeric primitives into generic cards, and parses the
 * "series" and "byCustomer" arrays into a bar chart and a per-customer list. The parsing helpers
 * at the bottom return null or defaults for missing keys and wrong types instead of throwing. An
 * empty state is shown whenever nothing renderable is left.
 */
package com.briverel.bountyboard.ui.developer

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Analytics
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
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.EmptyState
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.theme.Fraunces
import com.briverel.bountyboard.ui.theme.SplineMono
import com.briverel.bountyboard.ui.util.formatMinutes
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The value is already formatted, so StatCardView only lays out text.
 */
internal data class StatCard(val label: String, val value: String)
private data class SeriesPoint(val bucket: String, val amount: Double, val count: Int)

@Composable
fun DeveloperMetricsScreen() {
    val container = LocalAppContainer.current
    /**
     * The factory captures the container, and its initializer runs only when viewModel has no
     * existing instance to return.
     */
    val vm: DeveloperMetricsViewModel = viewModel(
        factory = viewModelFactory { initializer { DeveloperMetricsViewModel(container) } },
    )
    val p = BB.colors
    ScreenState(loading = vm.loading, error = vm.error, onRetry = { vm.load() }) {
        val m = vm.metrics
        // A null or key-less object short-circuits before any parsing happens.
        if (m == null || m.entrySet().isEmpty()) {
            EmptyState("No metrics yet", "Complete a few bounties and your earnings and stats will show up here.", Icons.Outlined.Analytics)
            return@ScreenState
        }

        // Read apart from the cards because it feeds the hero card, which is always rendered.
        val totalBounty = m.numberOrNull("totalBounty")
        // Keys handled explicitly go into this set so the generic loop below skips them; "series"
        // and "byCustomer" are pre-seeded because they render as their own sections.
        val known = mutableSetOf("totalBounty", "series", "byCustomer")
        val cards = mutableListOf<StatCard>()
        // Marks the key as known even when no card was added, so a present but unusable value is
        // never picked up a second time.
        fun addKnown(key: String, label: String, format: (Double) -> String) {
            m.numberOrNull(key)?.let { cards += StatCard(label, format(it)) }
            known += key
        }
        addKnown("tasksCompleted", "Tasks completed") { it.roundToInt().toString() }
        // Values up to 1.0 are read as fractions and larger ones as percentages: 0.875 becomes 88%
        // and 92 stays 92%.
        addKnown("approvalRate", "Approval rate") { r -> "${((if (r <= 1.0) r * 100 else r).roundToInt())}%" }
        (m.numberOrNull("avgLeadTimeHours") ?: m.numberOrNull("avgLeadTime"))?.let {
            cards += StatCard("Avg lead time", formatHours(it))
        }
        known += "avgLeadTimeHours"; known += "avgLeadTime"
        // Card order follows the order of these calls, and generic cards come after them in
        // entrySet order.
        m.numberOrNull("timeLoggedMinutes")?.let { cards += StatCard("Time logged", formatMinutes(it.roundToInt())) }
        known += "timeLoggedMinutes"
        addKnown("boardDepth", "Board depth") { it.roundToInt().toString() }

        // Any other primitive numeric fields render generically.
        m.entrySet().forEach { (key, el) ->
            if (key in known) return@forEach
            if (el != null && el.isJsonPrimitive && el.asJsonPrimitive.isNumber) {
                // runCatching guards the conversion, so a value that cannot become a double is
                // skipped.
                val v = runCatching { el.asDouble }.getOrNull() ?: return@forEach
                // Whole numbers drop the decimals (3.0 gives "3") and others keep two places
                // (2.345 gives "2.35"). Locale.US keeps the decimal separator a period.
                val shown = if (v == v.roundToInt().toDouble()) v.roundToInt().toString() else "%.2f".format(Locale.US, v)
                cards += StatCard(key.humanize(), shown)
            }
        }

        val series = parseSeries(m.arrayOrNull("series"))
        val byCustomer = parseByCustomer(m.arrayOrNull("byCustomer"))

        // Covers objects that had keys but nothing renderable, for example only string or nested
        // values.
        if (totalBounty == null && cards.isEmpty() && series.isEmpty() && byCustomer.isEmpty()) {
            EmptyState("No metrics yet", "Complete a few bounties and your earnings and stats will show up here.", Icons.Outlined.Analytics)
            return@ScreenState
        }

        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The hero card is always shown, with "0" when totalBounty is absent.
            item(key = "hero") {
                BBCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            "TOTAL BOUNTY",
                            style = MaterialTheme.typography.labelSmall,
                            fontFamily = SplineMono,
                        )
                        Text(
                            totalBounty?.let { "%.2f".format(Locale.US, it) } ?: "0",
                            style = MaterialTheme.typography.displayMedium,
                            fontWeight = FontWeight.Bold,
                            fontFamily = Fraunces,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            if (cards.isNotEmpty()) {
                // Cards are paired into rows of two, and the index gives stable keys: five cards
                // give "row-0" to "row-2", with the last row holding one card.
                val rows = cards.chunked(2).withIndex().toList()
                items(rows.size, key = { "row-${rows[it].index}" }) { i ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        rows[i].value.forEach { card -> StatCardView(card, Modifier.weight(1f)) }
                        // Keep a single card from stretching across the full row width.
                        if (rows[i].value.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
            if (series.isNotEmpty()) {
                item(key = "series") {
                    BBCard(Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text("Earnings over time", style = MaterialTheme.typography.titleMedium)
                            BarChart(series)
                        }
                    }
                }
            }
            if (byCustomer.isNotEmpty()) {
                item(key = "byCustomer") {
                    BBCard(Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("By customer", style = MaterialTheme.typography.titleMedium, color = p.text)
                            byCustomer.forEach { row ->
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text(row.label, color = p.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // Totals always show two decimals, whatever the JSON
                                    // precision.
                                    Text("%.2f".format(Locale.US, row.totalBounty), color = p.muted, fontFamily = SplineMono)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the value large on one line above its uppercased label, which may wrap to two lines.
 */
@Composable
private fun StatCardView(card: StatCard, modifier: Modifier = Modifier) {
    val p = BB.colors
    BBCard(modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                card.value,
                style = MaterialTheme.typography.displayMedium,
                color = p.text,
                fontWeight = FontWeight.Bold,
                fontFamily = Fraunces,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                card.label.uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = p.muted,
                fontFamily = SplineMono,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Bar heights scale against the largest amount in the series. The caller only invokes this for
 * non-empty lists, so maxOf has an element to read.
 */
@Composable
private fun BarChart(series: List<SeriesPoint>) {
    val p = BB.colors
    // The floor keeps the division finite when every amount is zero or negative.
    val max = series.maxOf { it.amount }.coerceAtLeast(0.0001)
    val chartHeight = 120.dp
    // Horizontal scrolling lets a long series run off screen instead of squeezing the bars.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        series.forEach { point ->
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // For an amount of 50 and a max of 200, frac is 0.25, which gives a 30dp bar.
                // Negative amounts clamp to 0.
                val frac = (point.amount / max).toFloat().coerceIn(0f, 1f)
                Box(
                    Modifier
                        .width(28.dp)
                        .height((chartHeight * frac).coerceAtLeast(4.dp))
                        .clip(RoundedCornerShape(p.radius.dp))
                        .background(p.accent),
                )
                // The fixed 44dp label is wider than the 28dp bar, so it sets the column width and
                // keeps the spacing even. Longer labels are clipped.
                Text(
                    point.bucket,
                    style = MaterialTheme.typography.labelSmall,
                    color = p.muted,
                    fontFamily = SplineMono,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.width(44.dp),
                )
            }
        }
    }
}

// ---------- Parsing helpers ---------------------------------------------------------------

private fun JsonObject.numberOrNull(key: String): Double? {
    // A missing key yields null.
    val e = get(key) ?: return null
    // Accepts JSON numbers and strings that parse as doubles, such as "12.5". Booleans, JSON null,
    // objects and arrays are rejected.
    if (!e.isJsonPrimitive || !(e.asJsonPrimitive.isNumber || e.asJsonPrimitive.asString.toDoubleOrNull() != null)) return null
    // Numeric strings also convert through asDouble, and runCatching turns any conversion failure
    // into null.
    return runCatching { e.asDouble }.getOrNull()
}

/**
 * Yields null when the key is missing or holds something other than an array.
 */
private fun JsonObject.arrayOrNull(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray

private fun JsonObject.stringOrNull(key: String): String? {
    val e = get(key) ?: return null
    // Numbers and booleans come back as their string form, while objects, arrays and JSON null
    // give null.
    return if (e.isJsonPrimitive) runCatching { e.asString }.getOrNull() else null
}

/**
 * Elements that are not objects are skipped. Each remaining field falls back to an alternate key
 * and then to a default, so a point is produced even from an empty object.
 */
private fun parseSeries(arr: JsonArray?): List<SeriesPoint> {
    if (arr == null) return emptyList()
    val out = mutableListOf<SeriesPoint>()
    arr.forEach { el ->
        val o = el?.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
        val bucket = o.stringOrNull("bucket") ?: o.stringOrNull("week") ?: ""
        val amount = o.numberOrNull("amount") ?: o.numberOrNull("total") ?: 0.0
        // A count of 2.6 is rounded to 3.
        val count = (o.numberOrNull("count") ?: 0.0).roundToInt()
        out += SeriesPoint(bucket, amount, count)
    }
    return out
}

/**
 * Follows the same skip-and-default pattern as parseSeries, taking the label from "label" or else
 * "key".
 */
private fun parseByCustomer(arr: JsonArray?): List<CustomerRow> {
    if (arr == null) return emptyList()
    val out = mutableListOf<CustomerRow>()
    arr.forEach { el ->
        val o = el?.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
        val label = o.stringOrNull("label") ?: o.stringOrNull("key") ?: ""
        val total = o.numberOrNull("totalBounty") ?: 0.0
        out += CustomerRow(label, total)
    }
    return out
}

/**
 * Zero and negative inputs give "0h", whole values drop the decimal (3.0 gives "3h"), and others
 * keep one place (2.4 gives "2.4h").
 */
private fun formatHours(hours: Double): String = when {
    hours <= 0 -> "0h"
    hours == hours.roundToInt().toDouble() -> "${hours.roundToInt()}h"
    else -> "%.1fh".format(Locale.US, hours)
}

private fun String.humanize(): String {
    // camelCase and snake_case keys become spaced words with a capital first letter.
    val spaced = replace(Regex("([a-z])([A-Z])"), "$1 $2").replace('_', ' ').trim()
    // Only a lowercase letter followed by an uppercase one is split, and later capitals are kept:
    // "boardDepthMax" gives "Board Depth Max" and "avg_payout" gives "Avg payout".
    return spaced.replaceFirstChar { it.uppercase() }
}
