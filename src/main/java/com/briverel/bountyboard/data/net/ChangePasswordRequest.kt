/*
 * Pairs the current password with the new one; both are required and have no defaults.
 */
package com.briverel.bountyboard.data.net

data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String,
)
