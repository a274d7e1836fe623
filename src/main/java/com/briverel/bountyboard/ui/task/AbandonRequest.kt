/*
 * Asks the given ApiService to abandon the view model's current task.
 */
package com.briverel.bountyboard.ui.task

import com.briverel.bountyboard.data.net.ApiService
import retrofit2.Response

internal suspend fun TaskDetailViewModel.abandonRequest(service: ApiService): Response<Unit> =
    service.abandon(taskId)
