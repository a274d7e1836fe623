package com.briverel.bountyboard.data.net

/**
 * Profile settings the app sends back. All fields are optional.
 */
data class ProfileSettingsPatch(
    val theme: String? = null,
    val navLayout: String? = null,
    val leaderboardOptOut: Boolean? = null,
)
