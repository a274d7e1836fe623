package com.briverel.bountyboard.ui.developer

/**
 * Private to this file; the data class gives value equality over all three fields.
 */
private data class SeriesPoint(val bucket: String, val amount: Double, val count: Int)
