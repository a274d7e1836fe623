/*
 * Handles sign-in, registration, password reset, password change, SSO completion and server URL
 * selection. Each action checks its inputs first, then launches a coroutine on viewModelScope that
 * calls the container's repository. Login, registration, password change and SSO store the
 * returned identity in the container's session. The Compose-observable loading, error and info
 * properties carry progress and messages back to the UI, and each network action clears error
 * before its request starts.
 */
package com.briverel.bountyboard.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.net.ChangePasswordRequest
import com.briverel.bountyboard.data.net.ForgotRequest
import com.briverel.bountyboard.data.net.LoginRequest
import com.briverel.bountyboard.data.net.RegisterRequest
import com.briverel.bountyboard.data.net.HostSelectionInterceptor
import kotlinx.coroutines.launch

class AuthViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Set to true just before a request coroutine starts and back to false in that coroutine's
     * finally block, so a failed input check leaves it false.
     */
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var info by mutableStateOf<String?>(null)
        private set

    /** The currently configured server URL. */
    val initialBaseUrl: String get() = container.baseUrl.value

    /** Normalize, apply and persist a new server URL. */
    fun applyBaseUrl(url: String, onApplied: () -> Unit = {}) {
        viewModelScope.launch {
            // Normalizing once before both setters keeps the live value read by initialBaseUrl
            // equal to the persisted setting.
            val norm = HostSelectionInterceptor.normalize(url)
            container.setBaseUrl(norm)
            container.settings.setBaseUrl(norm)
            info = "Server set to $norm"
            error = null
            // Runs inside the coroutine, only after both setters have returned.
            onApplied()
        }
    }

    fun login(email: String, password: String) {
        // A failed check returns before loading is set, so no request is sent and no coroutine is
        // launched.
        if (email.isBlank() || password.isBlank()) { error = "Enter your email and password."; return }
        loading = true; error = null; info = null
        viewModelScope.launch {
            try {
                // The email is trimmed but the password is sent exactly as typed; any exception
                // thrown by the call lands in the catch below.
                val r = container.repo.call { it.login(LoginRequest(email.trim(), password)) }
                container.session.setSession(r.user, r.mustChangePassword, r.oidcEnabled)
            } catch (e: Exception) {
                // The fixed text is used only when the exception carries no message.
                error = e.message ?: "Login failed."
            } finally { loading = false }
        }
    }

    fun register(email: String, name: String, password: String) {
        if (name.isBlank()) { error = "Enter your name."; return }
        if (email.isBlank()) { error = "Enter your email."; return }
        // The checks run in order (name, email, password) and only the first failure is shown; a
        // 7-character password such as "abcdefg" is rejected.
        if (password.length < 8) { error = "Password must be at least 8 characters."; return }
        loading = true; error = null; info = null
        viewModelScope.launch {
            try {
                val r = container.repo.call { it.register(RegisterRequest(email.trim(), name.trim(), password)) }
                container.session.setSession(r.user, r.mustChangePassword, r.oidcEnabled)
            } catch (e: Exception) {
                error = e.message ?: "Registration failed."
            } finally { loading = false }
        }
    }

    fun forgot(email: String, onDone: () -> Unit) {
        if (email.isBlank()) { error = "Enter your email."; return }
        loading = true; error = null; info = null
        viewModelScope.launch {
            try {
                container.repo.call { it.forgot(ForgotRequest(email.trim())) }
                // The same message is shown whether or not the account exists, and onDone runs
                // only when the call did not throw.
                info = "If an account exists, a reset link has been sent."
                onDone()
            } catch (e: Exception) {
                error = e.message ?: "Could not send reset email."
            } finally { loading = false }
        }
    }

    fun changePassword(current: String, new: String, confirm: String, onDone: () -> Unit) {
        if (current.isBlank()) { error = "Enter your current password."; return }
        // Unlike the current password, which only has to be non-blank, the new one must be at
        // least 8 characters and must equal confirm exactly.
        if (new.length < 8) { error = "New password must be at least 8 characters."; return }
        if (new != confirm) { error = "The new passwords don't match."; return }
        loading = true; error = null; info = null
        viewModelScope.launch {
            try {
                // The result is not read; if this throws, the identity refetch and onDone are both
                // skipped.
                container.repo.action { it.changePassword(ChangePasswordRequest(current, new)) }
                // Re-fetch identity to refresh the session.
                val me = container.repo.call { it.me() }
                container.session.setSession(me.user, me.mustChangePassword, me.oidcEnabled)
                onDone()
            } catch (e: Exception) {
                error = e.message ?: "Could not change password."
            } finally { loading = false }
        }
    }

    /**
     * Called after the SSO flow completes: fetches the signed-in identity
     * and reports whether it succeeded.
     */
    fun completeOidc(onResult: (Boolean) -> Unit) {
        // Only error is cleared here, so an earlier info message stays visible.
        loading = true; error = null
        viewModelScope.launch {
            try {
                val me = container.repo.call { it.me() }
                container.session.setSession(me.user, me.mustChangePassword, me.oidcEnabled)
                onResult(true)
            } catch (e: Exception) {
                error = "SSO sign-in failed: ${e.message}"
                // error is already set when the caller learns of the failure.
                onResult(false)
            } finally { loading = false }
        }
    }

    /**
     * Leaves loading untouched.
     */
    fun clearMessages() { error = null; info = null }
}
