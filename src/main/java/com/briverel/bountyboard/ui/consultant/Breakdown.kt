/*
 * Data class pairing a label with a total bounty and a count of completed tasks.
 */
package com.briverel.bountyboard.ui.consultant

data class Breakdown(val label: String, val totalBounty: Double, val tasksCompleted: Int)
