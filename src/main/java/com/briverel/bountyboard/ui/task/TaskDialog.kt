package com.briverel.bountyboard.ui.task

/**
 * Top-level private, so these values are visible only within this file.
 */
private enum class TaskDialog {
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
