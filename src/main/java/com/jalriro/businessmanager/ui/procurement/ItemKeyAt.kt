/*
 * Turns an item-to-key function into a key lookup by list index.
 */
package com.jalriro.businessmanager.ui.procurement

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
