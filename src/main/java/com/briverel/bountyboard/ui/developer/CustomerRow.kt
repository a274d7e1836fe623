/*
 * Pairs a text label with a bounty total as one immutable value.
 */
package com.briverel.bountyboard.ui.developer

internal data class CustomerRow(val label: String, val totalBounty: Double)
