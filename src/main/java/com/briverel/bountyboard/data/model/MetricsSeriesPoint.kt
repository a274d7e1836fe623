/*
 * Holds one point of a metrics series: a bucket label with its amount and count, which default to
 * empty and zero.
 */
package com.briverel.bountyboard.data.model

data class MetricsSeriesPoint(
    val bucket: String = "",
    val amount: Double = 0.0,
    val count: Int = 0,
)
