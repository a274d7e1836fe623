/*
 * Lets an admin create or edit a customer project. The screen gets a view model keyed by the
 * customer id, shows its load state, and once loaded renders a form whose fields take their first
 * values from the view model's existing record. All edits stay in local Compose state. Each press
 * of Test connection or Save calls buildBody, which turns that state into a CustomerBody, so both
 * actions send what is on screen at that moment. The credential inputs shown, and the ones sent,
 * follow the selected ticketing type through credentialFields.
 */
package com.briverel.bountyboard.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.briverel.bountyboard.data.net.CustomerBody
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.BBSwitch
import com.briverel.bountyboard.ui.components.BBTextField
import com.briverel.bountyboard.ui.components.FilterPill
import com.briverel.bountyboard.ui.components.Hairline
import com.briverel.bountyboard.ui.components.MessageBox
import com.briverel.bountyboard.ui.components.MessageKind
import com.briverel.bountyboard.ui.components.MutedBody
import com.briverel.bountyboard.ui.components.ScreenColumn
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.theme.BB

/**
 * The list order is the order of the dropdown entries; "demo" has no credential fields because
 * credentialFields falls to its else branch for it.
 */
private val TICKETING_TYPES = listOf("demo", "jira", "azure_devops", "youtrack", "wekan")

/** Credential field names per ticketing type, paired with whether the value is secret. */
private fun credentialFields(type: String): List<Pair<String, Boolean>> =
    when (type) {
        "jira" -> listOf("email" to false, "apiToken" to true)
        "azure_devops" -> listOf("organization" to false, "project" to false, "pat" to true)
        "youtrack" -> listOf("permanentToken" to true)
        "wekan" -> listOf("username" to false, "password" to true)
        else -> emptyList()
    }

@Composable
fun CustomerEditScreen(customerId: String, onDone: () -> Unit) {
    val container = LocalAppContainer.current
    val vm: CustomerEditViewModel = viewModel(key = "customer_$customerId") {
        CustomerEditViewModel(container, customerId)
    }
    ScreenState(vm.loading, vm.error, onRetry = { vm.load() }) {
        CustomerEditForm(vm, onDone)
    }
}

@Composable
private fun CustomerEditForm(vm: CustomerEditViewModel, onDone: () -> Unit) {
    val p = BB.colors
    val c = vm.existing
    var name by remember { mutableStateOf(c?.name ?: "") }
    var type by remember { mutableStateOf(c?.ticketing?.type ?: "demo") }
    var baseUrl by remember { mutableStateOf(c?.ticketing?.baseUrl ?: "") }
    var projectKey by remember { mutableStateOf(c?.ticketing?.projectKey ?: "") }
    // When there is no stored interval the field starts at 60, shown as the text "60".
    var pollInterval by remember { mutableStateOf((c?.ticketing?.pollIntervalSec ?: 60).toString()) }
    // A missing budget, or one of zero or less, starts as an empty field, and buildBody sends an
    // empty field as null.
    var defaultBudget by remember { mutableStateOf(c?.defaultBudget?.takeIf { it > 0 }?.toString() ?: "") }
    // A missing key and false both mean unassigned; switching someone off stores false rather than
    // removing the key, which is why buildBody filters on the value.
    val selectedConsultants = remember { mutableStateMapOf<String, Boolean>().apply { c?.consultantIds?.forEach { put(it, true) } } }
    // Credentials always start empty and are never filled from the existing record, so stored
    // values are not shown back.
    val credentials = remember { mutableStateMapOf<String, String>() }
    var typeMenu by remember { mutableStateOf(false) }

    // Blank text fields become null, and unparsable numbers such as "1.2.3" also become null. Only
    // keys of the type selected now are collected, so text typed earlier under another type is
    // dropped: after switching from jira to wekan, a typed email is not sent. If no credential is
    // filled in, null is sent instead of an empty map. A new record sends a null version.
    fun buildBody(): CustomerBody = CustomerBody(
        name = name.trim().takeIf { it.isNotBlank() },
        type = type,
        baseUrl = baseUrl.trim().takeIf { it.isNotBlank() },
        projectKey = projectKey.trim().takeIf { it.isNotBlank() },
        pollIntervalSec = pollInterval.toIntOrNull(),
        defaultBudget = defaultBudget.toDoubleOrNull(),
        consultantIds = selectedConsultants.filterValues { it }.keys.toList(),
        credentials = credentialFields(type).mapNotNull { (k, _) -> credentials[k]?.takeIf { it.isNotBlank() }?.let { k to it } }
            .toMap().ifEmpty { null },
        archived = c?.archived,
        version = if (vm.isNew || c == null) null else c.version,
    )

    ScreenColumn {
        Text(if (vm.isNew) "New project" else "Edit project",
            color = p.text, style = MaterialTheme.typography.headlineMedium)

        BBTextField(value = name, onValueChange = { name = it }, label = "Name", modifier = Modifier.fillMaxWidth())

        Column {
            SectionLabel("Ticketing type", modifier = Modifier.padding(bottom = 6.dp))
            Box {
                FilterPill(text = type, onClick = { typeMenu = true })
                DropdownMenu(expanded = typeMenu, onDismissRequest = { typeMenu = false }) {
                    TICKETING_TYPES.forEach { t ->
                        DropdownMenuItem(text = { Text(t) }, onClick = { type = t; typeMenu = false })
                    }
                }
            }
        }
        BBTextField(value = baseUrl, onValueChange = { baseUrl = it }, label = "Base URL",
            modifier = Modifier.fillMaxWidth(), placeholder = "https://…")
        BBTextField(value = projectKey, onValueChange = { projectKey = it }, label = "Project key",
            modifier = Modifier.fillMaxWidth())
        // Non-digits are removed as the user types, so "6a0" becomes "60"; the field can still be
        // emptied, and an empty value is sent as null.
        BBTextField(value = pollInterval, onValueChange = { pollInterval = it.filter(Char::isDigit) },
            label = "Poll interval (sec)", modifier = Modifier.fillMaxWidth(), keyboardType = KeyboardType.Number)
        // Several dots are allowed here, so "1..5" can be entered and is then sent as a null
        // budget.
        BBTextField(value = defaultBudget, onValueChange = { defaultBudget = it.filter { ch -> ch.isDigit() || ch == '.' } },
            label = "Default budget", modifier = Modifier.fillMaxWidth(), keyboardType = KeyboardType.Decimal)

        BBCard(modifier = Modifier.fillMaxWidth()) {
            SectionLabel("Consultants", modifier = Modifier.padding(bottom = 10.dp))
            if (vm.consultants.isEmpty()) {
                MutedBody("No consultants available.")
            } else {
                vm.consultants.forEach { consultant ->
                    val on = selectedConsultants[consultant.id] == true
                    Row(modifier = Modifier.padding(vertical = 6.dp)) {
                        Text(consultant.name, color = p.text,
                            modifier = Modifier.weight(1f).padding(top = 10.dp))
                        BBSwitch(checked = on, onCheckedChange = { selectedConsultants[consultant.id] = it }, label = if (on) "Assigned" else "Not")
                    }
                }
            }
        }

        // Credentials depend on the selected ticketing type.
        val credFields = credentialFields(type)
        BBCard(modifier = Modifier.fillMaxWidth()) {
            SectionLabel("Credentials", modifier = Modifier.padding(bottom = 10.dp))
            if (credFields.isEmpty()) {
                MutedBody("Demo type requires no credentials.")
            } else {
                // This matches buildBody, which omits blank credentials and sends null when none
                // are filled in.
                if (!vm.isNew) MutedBody("Leave blank to keep existing credentials.")
                credFields.forEach { (field, secret) ->
                    BBTextField(
                        value = credentials[field] ?: "",
                        onValueChange = { credentials[field] = it },
                        label = field, modifier = Modifier.fillMaxWidth(),
                        isPassword = secret,
                    )
                }
            }
        }

        // The message kind follows vm.testOk, so the same box shows success or failure of the last
        // test.
        vm.testMessage?.let { MessageBox(it, if (vm.testOk) MessageKind.Ok else MessageKind.Error) }
        vm.actionError?.let { MessageBox(it, MessageKind.Error) }
        Hairline()

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            BBButton(
                text = "Test connection",
                onClick = { vm.testConnection(buildBody()) },
                style = BBButtonStyle.Default,
                loading = vm.testing, modifier = Modifier.weight(1f),
            )
            BBButton(
                text = "Save",
                onClick = { vm.save(buildBody(), onDone) },
                loading = vm.saving, style = BBButtonStyle.Primary, modifier = Modifier.weight(1f),
            )
        }
    }
}
