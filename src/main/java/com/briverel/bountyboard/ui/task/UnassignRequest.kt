package com.briverel.bountyboard.ui.task

import com.briverel.bountyboard.data.net.ApiService
import retrofit2.Response

// Unassign task request helper: extension to bind to network call.
internal suspend fun ApiService.unassignRequest(taskId: String): Response<Unit> = unassign(taskId)
