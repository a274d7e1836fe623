/*
 * Groups navigation destinations under a title, keeping their given order.
 */
package com.briverel.bountyboard.ui.nav

data class NavSection(val title: String, val dests: List<NavDest>)
