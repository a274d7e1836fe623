/*
 * Adapts an item-based content-type function into an index-based lookup over a fixed list.
 */
package com.briverel.bountyboard.ui.developer

private class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
