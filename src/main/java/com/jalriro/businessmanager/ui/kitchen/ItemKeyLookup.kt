/*
 * Maps a list index to the key that the key function returns for that item.
 */
package com.jalriro.businessmanager.ui.kitchen

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
