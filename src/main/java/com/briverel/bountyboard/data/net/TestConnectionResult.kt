/*
 * Connection test outcome that defaults to not ok, zero latency and no error.
 */
package com.briverel.bountyboard.data.net

data class TestConnectionResult(
    val ok: Boolean = false,
    val latencyMs: Long = 0,
    val error: String? = null,
)
