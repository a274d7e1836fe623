/*
 * Renders a sign-up form whose typed name, email and password live in MutableState objects
 * supplied by the caller, so the text is read and written through them rather than held here.
 * Every edit stores the new text and then calls vm.clearMessages, so an error that is shown goes
 * away once the user types again. The primary button hands the current values to vm.register and
 * shows vm.loading as its busy state, while the text button only runs onBack.
 */
package com.briverel.bountyboard.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBTextField
import com.briverel.bountyboard.ui.components.MessageBox
import com.briverel.bountyboard.ui.components.MessageKind
import com.briverel.bountyboard.ui.theme.BBPalette

/**
 * Each callback below is remembered with these state objects and vm as its keys, so passing in new
 * instances rebuilds those callbacks.
 */
private class RegisterScreenContent(
    private val palette: BBPalette,
    private val vm: AuthViewModel,
    private val nameState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Create developer account", color = palette.text, style = MaterialTheme.typography.headlineMedium)
            Text(
                "Open registration creates a developer account in the global pool.",
                color = palette.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Shown only while vm.error is non-null; any keystroke in the fields below calls
            // clearMessages.
            vm.error?.let { MessageBox(text = it, kind = MessageKind.Error) }
            BBTextField(
                value = nameState.value,
                onValueChange = remember(nameState, vm) { { newValue -> nameState.value = newValue; vm.clearMessages() } },
                label = "Name",
                leadingIcon = Icons.Outlined.Person,
            )
            BBTextField(
                value = emailState.value,
                onValueChange = remember(emailState, vm) { { newValue -> emailState.value = newValue; vm.clearMessages() } },
                label = "Email",
                leadingIcon = Icons.Outlined.Mail,
                keyboardType = KeyboardType.Email,
            )
            BBTextField(
                value = passwordState.value,
                onValueChange = remember(passwordState, vm) { { newValue -> passwordState.value = newValue; vm.clearMessages() } },
                label = "Password",
                leadingIcon = Icons.Outlined.Lock,
                isPassword = true,
                supportingText = "At least 8 characters.",
            )
            // The remembered lambda reads each .value when clicked, so it sends the latest text;
            // the argument order is email, name, password, which differs from the order of the
            // fields on screen.
            BBButton(
                text = "Create account",
                onClick = remember(vm, emailState, nameState, passwordState) {
                    { vm.register(emailState.value, nameState.value, passwordState.value) }
                },
                modifier = Modifier.fillMaxWidth(),
                style = BBButtonStyle.Primary,
                loading = vm.loading,
            )
            // onBack is passed straight through, so going back does not clear any view-model
            // message.
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                RegisterBackLabel(palette)
            }
        }
    }
}

/** The label of the register form's back link. */
@Composable
private fun RegisterBackLabel(palette: BBPalette) {
    Text("Back to sign in", color = palette.accent, style = MaterialTheme.typography.labelMedium)
}
