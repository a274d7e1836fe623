package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.Contact

/**
 * Profile update body. Every field is optional. [extra] is the free-form profile map.
 */
data class ProfilePatchBody(
    val name: String? = null,
    val bio: String? = null,
    val contact: Contact? = null,
    val extra: Map<String, Any?>? = null,
    val settings: ProfileSettingsPatch? = null,
    val version: Int? = null,
)
