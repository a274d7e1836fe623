/*
 * Approves one developer's claim on the view model's task, wrapping the developer id in an
 * ApproveClaimBody for ApiService.approveClaim.
 */
package com.briverel.bountyboard.ui.task

import com.briverel.bountyboard.data.net.ApiService
import com.briverel.bountyboard.data.net.ApproveClaimBody
import retrofit2.Response

internal suspend fun TaskDetailViewModel.approveClaimRequest(
    service: ApiService,
    devId: String,
): Response<Unit> = service.approveClaim(taskId, ApproveClaimBody(developerId = devId))
