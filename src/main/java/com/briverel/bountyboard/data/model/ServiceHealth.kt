/*
 * Groups the states of two services. Either one is null when no state was given for it.
 */
package com.briverel.bountyboard.data.model

data class ServiceHealth(
    val atomizer: ServiceState? = null,
    val workPerformer: ServiceState? = null,
)
