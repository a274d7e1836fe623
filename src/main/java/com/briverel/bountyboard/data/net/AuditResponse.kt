/*
 * Pairs a list of audit entries with a nullable cursor string, empty and null by default.
 */
package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.AuditEntry

data class AuditResponse(
    val entries: List<AuditEntry> = emptyList(),
    val nextCursor: String? = null,
)
