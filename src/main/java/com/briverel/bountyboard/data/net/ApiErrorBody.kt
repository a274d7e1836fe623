package com.briverel.bountyboard.data.net

/** The `error` object inside the API's error envelope. */
data class ApiErrorBody(
    /** Machine-readable error code. */
    val code: String = "",
    /** Human-readable explanation. */
    val message: String = "",
)
