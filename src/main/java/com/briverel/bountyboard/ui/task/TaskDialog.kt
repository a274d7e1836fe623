package com.briverel.bountyboard.ui.task

/**
 * The dialogs of the task detail screen; at most one is open at a time.
 */
enum class TaskDialog {
    Claim,
    Withdraw,
    Abandon,
    Comment,
    Time,
    Subdivide,
    Extend,
    AssignAi,
    Review,
    Edit,
    Unassign,
    Archive,
}
