/*
 * Builds the credentials part of the customer edit form. Each (key, secret) pair in credFields
 * becomes a text field that reads and writes the shared credentials SnapshotStateMap, so typing
 * updates the map and the recomposition shows the new value. The model only decides whether the
 * "on file" hint appears.
 */
package com.briverel.bountyboard.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briverel.bountyboard.ui.components.BBTextField
import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.theme.BBPalette

/** Credentials block with blank-keeps-unchanged hint. */
@Composable
private fun CredentialsSection(
    credFields: List<Pair<String, Boolean>>,
    palette: BBPalette,
    model: CustomerEditViewModel,
    credentials: SnapshotStateMap<String, String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        SectionLabel("Credentials")
        // With an empty list, only this message is shown and no fields are built.
        if (credFields.isEmpty()) {
            Text(
                "Demo needs no credentials.",
                color = palette.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // The safe calls plus "== true" treat a null existing or ticketing as having no
            // credentials, so new customers never see the hint.
            if (!model.isNew && model.existing?.ticketing?.hasCredentials == true) {
                Text(
                    "Credentials on file. Leave blank to keep unchanged.",
                    color = palette.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            for ((key, secret) in credFields) {
                // An absent key shows an empty field; the map gets an entry only once the user
                // types.
                val value = credentials[key].orEmpty()
                // Only the first character changes, e.g. "apiKey" becomes "ApiKey".
                val label = key.replaceFirstChar { it.uppercase() }
                // Keyed on key, the same callback is reused across recompositions for that field.
                val onValueChange = remember(key) { { input: String -> credentials[key] = input } }
                // The secret flag from the pair becomes isPassword.
                BBTextField(
                    value = value,
                    onValueChange = onValueChange,
                    label = label,
                    isPassword = secret,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
