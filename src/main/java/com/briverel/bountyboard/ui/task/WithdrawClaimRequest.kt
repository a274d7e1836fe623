package com.briverel.bountyboard.ui.task

import com.briverel.bountyboard.data.net.ApiService
import retrofit2.Response

// Withdraw claim API helper used by repo call.
internal suspend fun ApiService.withdrawClaimRequest(taskId: String): Response<Unit> = withdrawClaim(taskId)
