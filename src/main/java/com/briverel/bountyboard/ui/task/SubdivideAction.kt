package com.briverel.bountyboard.ui.task

import com.briverel.bountyboard.data.net.SubdivideConstraints

// Queues a subdivision (constraints only when a bound is given) and reports it in the action info.
internal suspend fun TaskDetailViewModel.subdivideAndReport(min: Int?, max: Int?, note: String?) {
    // Both bounds null sends no constraints object; a single bound still builds constraints,
    // leaving the other bound null.
    val constraints =
        if (min == null && max == null) {
            null
        } else {
            SubdivideConstraints(min, max)
        }
    container.repo.call { subdivideRequest(taskId, note, constraints) }
    setActionInfo("Subdivision queued — results stream in shortly.")
}
