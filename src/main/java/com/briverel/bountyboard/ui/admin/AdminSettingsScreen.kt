/*
 * Builds an admin settings screen from whatever JSON object the view model has loaded, with no
 * fixed schema. ScreenState handles loading, error and retry, and the form appears only once
 * settings is non-null. Top-level primitives become inputs whose values live in a state map seeded
 * from the JSON, and nested objects are shown read-only. Save turns that map back into typed
 * values and passes it to vm.save, and the view model's flags drive the spinner and the result
 * messages.
 */
package com.briverel.bountyboard.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.BBTextField
import com.briverel.bountyboard.ui.components.Hairline
import com.briverel.bountyboard.ui.components.MessageBox
import com.briverel.bountyboard.ui.components.MessageKind
import com.briverel.bountyboard.ui.components.ScreenColumn
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.theme.BB
import com.google.gson.JsonObject

/** "a" → "A", "maxRetries" → "Max Retries", "send_email" → "Send email". */
internal fun humanize(key: String): String {
    // The regex splits only where a lowercase letter meets an uppercase one, so runs of capitals
    // such as "URLPath" are not split apart. Underscores are replaced after that.
    val spaced = key
        .replace(Regex("([a-z])([A-Z])"), "\$1 \$2")
        .replace('_', ' ')
    // Only the first character changes, and the rest keeps its case. An empty key stays empty.
    return spaced.replaceFirstChar { it.uppercase() }
}

/** Schema-free admin settings: read-only sections for objects, typed
 *  inputs (boolean → switch, number/string → field) for flat top-level fields. */
@Composable
fun AdminSettingsScreen() {
    val container = LocalAppContainer.current
    // The factory closes over the container. viewModel returns the same instance to this owner
    // across recompositions, so the view model is created only once.
    val vm: AdminSettingsViewModel = viewModel(factory = viewModelFactory { initializer { AdminSettingsViewModel(container) } })

    ScreenState(vm.loading, vm.error, onRetry = { vm.load() }) {
        // While settings is null, the content block draws nothing.
        vm.settings?.let { settings -> SettingsForm(settings, vm) }
    }
}

@Composable
private fun SettingsForm(settings: JsonObject, vm: AdminSettingsViewModel) {
    val p = BB.colors
    // Editable flat fields keyed by their original key.
    val edited = remember(settings) {
        mutableStateMapOf<String, Any>().apply {
            settings.entrySet().forEach { (k, e) ->
                if (e.isJsonPrimitive) {
                    val prim = e.asJsonPrimitive
                    if (prim.isBoolean) put(k, prim.asBoolean) else put(k, prim.asString)
                }
            }
        }
    }

    ScreenColumn {
        Text("System settings", color = p.text, style = MaterialTheme.typography.headlineMedium)

        BBCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // This uses the same primitive filter as the map, so every row shown has an entry
                // in edited.
                val flat = settings.entrySet().filter { it.value.isJsonPrimitive }
                if (flat.isEmpty()) Text("No editable top-level settings.", color = p.muted, style = MaterialTheme.typography.bodyMedium)
                flat.forEachIndexed { i, (key, el) ->
                    if (i > 0) Hairline()
                    val prim = el.asJsonPrimitive
                    if (prim.isBoolean) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text(humanize(key), modifier = Modifier.weight(1f), color = p.text, style = MaterialTheme.typography.bodyLarge)
                            // The value is cast back from the map, and false is the fallback if
                            // the entry is not a Boolean.
                            Switch(
                                checked = edited[key] as? Boolean ?: false,
                                onCheckedChange = { edited[key] = it },
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = p.onAccent, checkedTrackColor = p.accent,
                                    uncheckedTrackColor = p.surface2, uncheckedBorderColor = p.border,
                                ),
                            )
                        }
                    } else {
                        // The number keyboard is only an input hint. Any text can still be typed,
                        // and Save handles text that is not numeric.
                        val isNum = prim.isNumber
                        BBTextField(
                            value = edited[key] as? String ?: "",
                            onValueChange = { edited[key] = it },
                            label = humanize(key),
                            modifier = Modifier.fillMaxWidth(),
                            keyboardType = if (isNum) KeyboardType.Number else KeyboardType.Text,
                        )
                    }
                }
            }
        }

        // Nested objects are display-only. Only their primitive entries are listed, and deeper
        // objects, arrays and nulls inside them are left out.
        settings.entrySet().filter { it.value.isJsonObject }.forEach { (key, el) ->
            val obj = el.asJsonObject
            BBCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionLabel(humanize(key))
                    obj.entrySet().filter { it.value.isJsonPrimitive }.forEach { (k2, v2) ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(humanize(k2), color = p.muted, style = MaterialTheme.typography.bodyMedium)
                            // asString gives the text form of numbers and booleans too.
                            Text(v2.asString, color = p.text, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }

        // actionError and savedOk are shown one after the other, so both messages appear if both
        // are set.
        vm.actionError?.let { MessageBox(it, MessageKind.Error) }
        if (vm.savedOk) MessageBox("Settings saved.", MessageKind.Ok)

        // The whole edited map is sent, not just the fields that changed. The button shows its
        // loading state while vm.saving is true.
        BBButton("Save", onClick = {
            // Text fields that were numbers in the original settings are sent back as numbers.
            val out = edited.mapValues { (k, v) ->
                val orig = settings.get(k)
                // Only fields that were numbers in the loaded settings are parsed, so "5" goes
                // back as 5 and "2.5" as 2.5. Text that doesn't parse, like "5x", is sent unchanged
                // as a string.
                if (v is String && orig != null && orig.isJsonPrimitive && orig.asJsonPrimitive.isNumber)
                    (v.toLongOrNull() ?: v.toDoubleOrNull() ?: v) else v
            }
            vm.save(out)
        }, style = BBButtonStyle.Primary, loading = vm.saving, modifier = Modifier.fillMaxWidth())
    }
}
