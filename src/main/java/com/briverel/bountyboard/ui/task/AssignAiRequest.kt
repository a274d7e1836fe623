/*
 * Submits an AI assignment for the view model's task, wrapping the prepared context in an
 * AssignAiBody; the response carries a JobResponse.
 */
package com.briverel.bountyboard.ui.task

import com.briverel.bountyboard.data.net.ApiService
import com.briverel.bountyboard.data.net.AssignAiBody
import com.briverel.bountyboard.data.net.AssignAiContext
import com.briverel.bountyboard.data.net.JobResponse
import retrofit2.Response

internal suspend fun TaskDetailViewModel.assignAiRequest(
    service: ApiService,
    ctx: AssignAiContext,
): Response<JobResponse> = service.assignAi(taskId, AssignAiBody(context = ctx))
