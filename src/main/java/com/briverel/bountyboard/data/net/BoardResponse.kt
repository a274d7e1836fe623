/*
 * Groups a task list with a customer reference list, each empty when not passed in.
 */
package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.CustomerRef
import com.briverel.bountyboard.data.model.Task

data class BoardResponse(
    val tasks: List<Task> = emptyList(),
    val customers: List<CustomerRef> = emptyList(),
)
