package com.briverel.bountyboard.ui.task

import com.briverel.bountyboard.data.net.ApiService
import retrofit2.Response

// Submit for review call helper.
internal suspend fun ApiService.submitReviewRequest(taskId: String): Response<Unit> = submitReview(taskId)
