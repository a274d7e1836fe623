/*
 * Holds per-user preferences; defaults give a light theme, side navigation and leaderboard
 * participation.
 */
package com.briverel.bountyboard.data.model

data class UserSettings(
    val theme: String = "light",
    val navLayout: String = "side",
    val notifications: NotificationPrefs? = null,
    val leaderboardOptOut: Boolean = false
)
