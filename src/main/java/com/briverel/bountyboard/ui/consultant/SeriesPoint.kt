/*
 * Pairs one bucket label with its amount as a point in a series.
 */
package com.briverel.bountyboard.ui.consultant

internal data class SeriesPoint(val bucket: String, val amount: Double)
