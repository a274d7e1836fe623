package com.briverel.bountyboard.data

/** A typed API failure carrying the server's machine code + human message. */
class ApiException(val code: String, override val message: String) : Exception(message)
