/*
 * A single shared function that ignores its item and always returns null.
 */
package com.briverel.bountyboard.ui.developer

private object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
