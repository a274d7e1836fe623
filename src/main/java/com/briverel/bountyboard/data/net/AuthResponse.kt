/*
 * Bundles a user with two boolean flags, both false unless set.
 */
package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.User

data class AuthResponse(
    val user: User = User(),
    val mustChangePassword: Boolean = false,
    val oidcEnabled: Boolean = false,
)
