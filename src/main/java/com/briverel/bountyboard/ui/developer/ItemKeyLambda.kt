/*
 * Adapts an item-key function into an index lookup; an out-of-range index throws.
 */
package com.briverel.bountyboard.ui.developer

private class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any>): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
