/*
 * Every property has a default, so Ticketing() yields type "demo" with a 60 poll interval;
 * credentials appear only as a flag, and sync results are nullable strings.
 */
package com.briverel.bountyboard.data.model

data class Ticketing(
    val type: String = "demo",
    val baseUrl: String? = null,
    val projectKey: String? = null,
    val pollIntervalSec: Int = 60,
    val consultantIdentities: Map<String, String>? = null,
    val lastSyncAt: String? = null,
    val lastSyncStatus: String? = null,
    val lastSyncError: String? = null,
    val hasCredentials: Boolean = false,
)
