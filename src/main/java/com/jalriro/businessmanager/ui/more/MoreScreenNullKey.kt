/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.jalriro.businessmanager.ui.more

object MoreScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
