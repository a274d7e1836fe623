/*
 * Claims the view model's task, sending an optional, possibly null note inside a ClaimBody.
 */
package com.briverel.bountyboard.ui.task

import com.briverel.bountyboard.data.net.ApiService
import com.briverel.bountyboard.data.net.ClaimBody
import retrofit2.Response

internal suspend fun TaskDetailViewModel.claimRequest(
    service: ApiService,
    note: String?,
): Response<Unit> = service.claim(taskId, ClaimBody(note = note))
