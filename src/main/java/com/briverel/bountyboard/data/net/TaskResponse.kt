/*
 * Response that wraps a single Task, defaulting to Task() when none is supplied.
 */
package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.Task

data class TaskResponse(val task: Task = Task())
