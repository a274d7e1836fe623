package com.briverel.bountyboard.data.ws

/** Board realtime event: the event name and the affected task, if any. */
data class BoardEvent(val event: String, val taskId: String?)
