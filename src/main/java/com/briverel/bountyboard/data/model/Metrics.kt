package com.briverel.bountyboard.data.model

/** Aggregate counters + optional per-row breakdowns. */
data class Metrics(
    val totalBounty: Double = 0.0,
    val tasksCompleted: Int = 0,
    val approvalRate: Double = 0.0,
    val avgLeadTimeHours: Double = 0.0,
    val timeLoggedMinutes: Long = 0L,
    val boardDepth: Int = 0,
    val series: List<MetricsSeriesPoint>? = null,
    val byCustomer: List<MetricsBreakdown>? = null,
    val byDeveloper: List<MetricsBreakdown>? = null,
)
