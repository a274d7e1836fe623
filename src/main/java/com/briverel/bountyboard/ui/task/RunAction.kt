package com.briverel.bountyboard.ui.task

import kotlinx.coroutines.CancellationException

// Runs the action, reloads on success, reports failures (a cancellation is passed on) and always
// clears the loading flag.
internal suspend fun TaskDetailViewModel.runAction(block: suspend () -> Unit) {
    try {
        block()
        // Reached only if block returns without throwing, so failures skip reloading.
        load()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setActionError(e.message)
    } finally {
        setActionLoading(false)
    }
}
