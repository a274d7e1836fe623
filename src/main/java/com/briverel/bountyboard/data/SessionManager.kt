package com.briverel.bountyboard.data

import com.briverel.bountyboard.data.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks the authenticated [User] and the `mustChangePassword` force flag so the UI
 * can redirect to Change Password.
 *
 * This class holds the live in-memory view of the session.
 */
class SessionManager {
    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()

    private val _mustChangePassword = MutableStateFlow(false)
    val mustChangePassword: StateFlow<Boolean> = _mustChangePassword.asStateFlow()

    /** Whether the server advertises OIDC/SSO sign-in. */
    private val _oidcEnabled = MutableStateFlow(false)
    val oidcEnabled: StateFlow<Boolean> = _oidcEnabled.asStateFlow()

    /**
     * oidc defaults to the stored value, so callers that omit it keep whatever setOidcEnabled last
     * set.
     */
    fun setSession(user: User, mustChange: Boolean, oidc: Boolean = _oidcEnabled.value) {
        _user.value = user
        _mustChangePassword.value = mustChange
        _oidcEnabled.value = oidc
    }

    fun setMustChange(value: Boolean) { _mustChangePassword.value = value }

    fun setOidcEnabled(value: Boolean) { _oidcEnabled.value = value }

    /**
     * oidcEnabled is left as is, since it describes what the server advertises, and signing out
     * does not change that.
     */
    fun clear() {
        _user.value = null
        _mustChangePassword.value = false
    }
}
