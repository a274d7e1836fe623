package com.briverel.bountyboard.ui.task

import com.briverel.bountyboard.data.net.ApiService
import com.briverel.bountyboard.data.net.JobResponse
import com.briverel.bountyboard.data.net.SubdivideBody
import com.briverel.bountyboard.data.net.SubdivideConstraints
import retrofit2.Response

// Subdivide API call: blank note becomes null and replacing earlier parts is always confirmed.
internal suspend fun ApiService.subdivideRequest(
    taskId: String, note: String?, constraints: SubdivideConstraints?,
): Response<JobResponse> {
    // Empty or whitespace-only notes become null, so a blank note is sent the same as no note at
    // all.
    val safeNote = note?.ifBlank { null }
    return subdivide(
        taskId,
        SubdivideBody(
            note = safeNote,
            constraints = constraints,
            confirmReplace = true,
        ),
    )
}
