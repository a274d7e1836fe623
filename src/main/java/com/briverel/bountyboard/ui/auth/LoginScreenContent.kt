/*
 * Draws the sign-in form as a composable function object whose field values live in MutableState
 * holders owned by the caller, so typed text survives when this content is rebuilt. Each text
 * field writes to its holder and clears the view model's messages. Both sign-in buttons hand the
 * current base URL to the view model before acting: the primary button then calls login with the
 * typed credentials, and the SSO button calls onOidc. The two link buttons pass straight to their
 * callbacks.
 */
package com.briverel.bountyboard.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.BBTextField
import com.briverel.bountyboard.ui.components.MessageBox
import com.briverel.bountyboard.ui.components.MessageKind
import com.briverel.bountyboard.ui.theme.BBPalette

/**
 * Content of the login screen: credential fields, password and SSO sign-in buttons,
 * and links to password reset and registration.
 */
internal class LoginScreenContent(
    private val palette: BBPalette,
    private val vm: AuthViewModel,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val onOidc: () -> Unit,
    private val onForgot: () -> Unit,
    private val onRegister: () -> Unit,
) : @Composable () -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed wherever a composable
     * lambda is expected and be invoked like one.
     */
    @Composable
    override fun invoke() {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        Text("Sign in", color = palette.text, style = MaterialTheme.typography.headlineMedium)
        // Error and info are separate nullable values, so both boxes can show at once, error
        // first; the next keystroke in either field calls clearMessages.
        vm.error?.let { MessageBox(text = it, kind = MessageKind.Error) }
        vm.info?.let { MessageBox(text = it, kind = MessageKind.Ok) }

        // The callback is remembered against the holder objects rather than their text, so typing
        // does not rebuild it; each new value is written through the holder.
        BBTextField(
            value = email.value,
            onValueChange = remember(email, vm) { { v -> email.value = v; vm.clearMessages() } },
            label = "Email",
            placeholder = "you@company.com",
            leadingIcon = Icons.Outlined.Mail,
            keyboardType = KeyboardType.Email,
        )
        BBTextField(
            value = password.value,
            onValueChange = remember(password, vm) { { v -> password.value = v; vm.clearMessages() } },
            label = "Password",
            leadingIcon = Icons.Outlined.Lock,
            isPassword = true,
        )
        // Only this button shows vm.loading; the SSO button has no loading state.
        BBButton(
            text = "Sign in",
            style = BBButtonStyle.Primary,
            modifier = Modifier.fillMaxWidth(),
            loading = vm.loading,
            onClick = remember(vm, baseUrl, email, password) {
                {
                    // The remembered lambda reads baseUrl, email and password at click time rather
                    // than at composition, so it uses the latest typed values. The base URL goes
                    // to the view model before login is called.
                    vm.applyBaseUrl(baseUrl.value)
                    vm.login(email.value, password.value)
                }
            },
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both divider lines take weight 1f, so they split the width left over after the OR
            // label equally, which centres the label.
            Box(Modifier.weight(1f).height(1.dp).background(palette.border.copy(alpha = 0.6f)))
            Text("OR", color = palette.muted, style = MaterialTheme.typography.labelSmall)
            Box(Modifier.weight(1f).height(1.dp).background(palette.border.copy(alpha = 0.6f)))
        }
        // Like the primary button, this applies the base URL first and then leaves the SSO flow to
        // onOidc.
        BBButton(
            text = "Sign in with SSO",
            leadingIcon = Icons.Outlined.Key,
            style = BBButtonStyle.Default,
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(vm, baseUrl, onOidc) { { vm.applyBaseUrl(baseUrl.value); onOidc() } },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Unlike the sign-in buttons, these links do not apply the base URL.
            TextButton(onClick = onForgot) {
                Text("Forgot password?", color = palette.accent, style = MaterialTheme.typography.labelMedium)
            }
            TextButton(onClick = onRegister) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("Register for an account", color = palette.muted, style = MaterialTheme.typography.labelMedium)
                    // A 3 dp dot separates the two phrases of the register link.
                    Box(Modifier.size(3.dp).clip(CircleShape).background(palette.muted.copy(alpha = 0.6f)))
                    Text("Get a token", color = palette.accent, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
    }
}
