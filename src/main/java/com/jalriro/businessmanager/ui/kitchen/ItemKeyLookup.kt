package com.jalriro.businessmanager.ui.kitchen

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the list access throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
