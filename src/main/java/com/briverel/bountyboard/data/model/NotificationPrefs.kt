/*
 * Holds two delivery switches, for email and in-app notices, and both are on unless set otherwise.
 */
package com.briverel.bountyboard.data.model

data class NotificationPrefs(
    val email: Boolean = true,
    val inApp: Boolean = true,
)
