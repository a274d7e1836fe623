/*
 * Response that wraps a list of tasks, defaulting to an empty list.
 */
package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.Task

data class TasksResponse(val tasks: List<Task> = emptyList())
