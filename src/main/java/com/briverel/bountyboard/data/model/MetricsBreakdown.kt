package com.briverel.bountyboard.data.model

/** Same shape used for `byCustomer` and `byDeveloper`. */
data class MetricsBreakdown(
    val key: String = "",
    val label: String = "",
    val totalBounty: Double = 0.0,
    val tasksCompleted: Int = 0,
)
