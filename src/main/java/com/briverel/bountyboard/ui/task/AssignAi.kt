/*
 * Requests an AI work job for the view model's task inside act, then shows a confirmation message.
 */
package com.briverel.bountyboard.ui.task

import com.briverel.bountyboard.data.net.AssignAiContext

fun TaskDetailViewModel.assignAi(repo: String?, branch: String?, instructions: String?) =
    act {
        // Blank strings become null, so a branch of "  " is sent as no branch.
        val ctx =
            AssignAiContext(
                repositoryUrl = repo?.takeIf { it.isNotBlank() },
                branch = branch?.takeIf { it.isNotBlank() },
                instructions = instructions?.takeIf { it.isNotBlank() },
            )
        container.repo.call { assignAiRequest(this, ctx) }
        setActionInfo("Work performer job created.")
    }
