/*
 * Request body for subdividing, in which every field is nullable and defaults to null.
 */
package com.briverel.bountyboard.data.net

data class SubdivideBody(
    val note: String? = null,
    val constraints: SubdivideConstraints? = null,
    val confirmReplace: Boolean? = null,
)
