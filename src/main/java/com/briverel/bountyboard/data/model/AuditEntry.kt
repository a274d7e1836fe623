/*
 * Records one action on an entity, with nullable time, actor, entity id and diff map.
 */
package com.briverel.bountyboard.data.model

data class AuditEntry(
    val id: String = "",
    val at: String? = null,
    val actorId: String? = null,
    val action: String = "",
    val entity: String = "",
    val entityId: String? = null,
    val diff: Map<String, Any>? = null
)
