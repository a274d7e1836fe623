package com.briverel.bountyboard.data.model

/** Leaderboard entry for a developer. */
data class LeaderboardEntry(
    val developerId: String = "",
    val name: String = "",
    val avatarFileId: String? = null,
    val totalBounty: Double = 0.0,
    val tasksCompleted: Int = 0,
    val rank: Int = 0,
)
