/*
 * Carries optional system, key, url and type strings plus an orphaned flag defaulting to false.
 */
package com.briverel.bountyboard.data.model

data class External(
    val system: String? = null,
    val key: String? = null,
    val url: String? = null,
    val type: String? = null,
    val orphaned: Boolean = false,
)
