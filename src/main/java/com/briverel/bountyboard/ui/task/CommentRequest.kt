/*
 * Posts a comment on the view model's task, wrapping the text in a CommentBody; the response holds
 * a CommentResponse.
 */
package com.briverel.bountyboard.ui.task

import com.briverel.bountyboard.data.net.ApiService
import com.briverel.bountyboard.data.net.CommentBody
import com.briverel.bountyboard.data.net.CommentResponse
import retrofit2.Response

internal suspend fun TaskDetailViewModel.commentRequest(
    service: ApiService,
    body: String,
): Response<CommentResponse> = service.addComment(taskId, CommentBody(body = body))
