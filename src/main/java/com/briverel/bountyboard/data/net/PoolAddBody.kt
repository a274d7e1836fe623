package com.briverel.bountyboard.data.net

// --- developer pool ---

data class PoolAddBody(val developerId: String)
