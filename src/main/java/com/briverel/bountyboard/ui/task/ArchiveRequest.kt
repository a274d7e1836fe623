/*
 * Archives the view model's current task via ApiService.archiveTask, returning the raw Retrofit
 * response.
 */
package com.briverel.bountyboard.ui.task

import com.briverel.bountyboard.data.net.ApiService
import retrofit2.Response

internal suspend fun TaskDetailViewModel.archiveRequest(service: ApiService): Response<Unit> =
    service.archiveTask(taskId)
