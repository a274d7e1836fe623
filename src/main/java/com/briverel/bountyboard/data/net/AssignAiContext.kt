/*
 * Holds an optional repository URL, branch and instructions, each null unless given.
 */
package com.briverel.bountyboard.data.net

data class AssignAiContext(
    val repositoryUrl: String? = null,
    val branch: String? = null,
    val instructions: String? = null,
)
