package com.briverel.bountyboard.data.net

/**
 * The error envelope of API responses:
 * `{ "error": { "code": "...", "message": "..." } }`.
 */
internal data class ApiErrorEnvelope(val error: ApiErrorBody? = null)
