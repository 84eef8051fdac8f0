package com.jalriro.businessmanager.ui.procurement

/**
 * Turns a per-item key function into a per-index one; index must lie within items.
 */
private class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
