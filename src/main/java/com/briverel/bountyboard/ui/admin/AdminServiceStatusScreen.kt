/*
 * Shows an admin view of service health read from loose JSON. The screen builds its view model
 * from the app container, lets ScreenState handle loading, error and retry, and then passes the
 * loaded status to the content composable. ServiceCard reads one service's JsonObject through
 * typed accessors that return null for a missing or wrongly typed field, so each row appears only
 * when its field has the expected type.
 */
package com.briverel.bountyboard.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBBadge
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.ScreenColumn
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.theme.Fraunces
import com.briverel.bountyboard.ui.theme.SplineMono
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Null unless the value is a JSON boolean, so a string "true" yields null rather than true.
 */
internal fun JsonObject.bool(key: String): Boolean? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

/**
 * Accepts any primitive, so a number 3 comes back as "3"; an explicit JSON null is not a primitive
 * and gives null.
 */
internal fun JsonObject.str(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString

/**
 * Keeps the number's own text, so 12.5 stays "12.5" with no rounding or unit conversion.
 */
private fun JsonObject.num(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asString

@Composable
fun AdminServiceStatusScreen() {
    val container = LocalAppContainer.current
    // The factory passes the container into the view model; viewModel reuses a cached instance for
    // the same owner, so the initializer runs only on first creation.
    val vm: AdminServiceStatusViewModel = viewModel(factory = viewModelFactory { initializer { AdminServiceStatusViewModel(container) } })
    val p = BB.colors
    ScreenState(vm.loading, vm.error, onRetry = vm::load) {
        // A finished load with no status renders nothing instead of an empty column.
        val s = vm.status ?: return@ScreenState
        ScreenColumn {
            AdminServiceStatusScreenContent(s, p, vm)
        }
    }
}

/**
 * Primitives come out unquoted ("up" becomes up), while objects and arrays come out as their JSON
 * text.
 */
internal fun rawValue(el: JsonElement): String = if (el.isJsonPrimitive) el.asString else el.toString()

/** Card showing a service's health, circuit breaker state, latency and last error. */
@Composable
internal fun ServiceCard(name: String, obj: JsonObject) {
    val p = BB.colors
    val healthy = obj.bool("healthy")
    BBCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A missing healthy flag still draws the error colour, but the badge below is
                // skipped.
                StatusDot(if (healthy == true) p.ok else p.err)
                Text(name, color = p.text, fontFamily = Fraunces, style = MaterialTheme.typography.titleLarge)
                healthy?.let {
                    BBBadge(if (it) "Healthy" else "Down", color = if (it) p.ok else p.err)
                }
            }
            obj.str("breaker")?.let {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Breaker", color = p.muted, style = MaterialTheme.typography.bodyMedium)
                    Text(it, color = p.text, fontFamily = SplineMono, style = MaterialTheme.typography.bodyMedium)
                }
            }
            obj.num("latencyMs")?.let {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Latency", color = p.muted, style = MaterialTheme.typography.bodyMedium)
                    Text(it + "ms", color = p.text, fontFamily = SplineMono, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Blank error strings are dropped so no empty red line appears.
            obj.str("error")?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = p.err, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
internal fun StatusDot(color: Color) {
    // Clipping before background makes the fill circular.
    Box(Modifier.size(10.dp).clip(CircleShape).background(color))
}
