package com.briverel.bountyboard.ui.developer

/** A Kanban column: its title and the predicate deciding which statuses it holds. */
internal data class KanbanSection(val title: String, val match: (String) -> Boolean)
