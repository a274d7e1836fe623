/*
 * Describes one service's state: a health flag, optional breaker and error text, and a latency in
 * milliseconds.
 */
package com.briverel.bountyboard.data.model

data class ServiceState(
    val healthy: Boolean = false,
    val breaker: String? = null,
    val latencyMs: Long = 0,
    val error: String? = null,
)
