package com.briverel.bountyboard.ui.task

// Runs the action, reloads on success, reports failures and always clears the loading flag.
internal suspend fun TaskDetailViewModel.runAction(block: suspend () -> Unit) {
    try {
        block()
        // Reached only if block returns without throwing, so failures skip reloading.
        load()
    } catch (e: Exception) {
        setActionError(e.message)
    } finally {
        setActionLoading(false)
    }
}
