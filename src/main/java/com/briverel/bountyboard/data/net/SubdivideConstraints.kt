/*
 * Optional minimum and maximum task counts, each null when not given.
 */
package com.briverel.bountyboard.data.net

data class SubdivideConstraints(val minTasks: Int? = null, val maxTasks: Int? = null)
