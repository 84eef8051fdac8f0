/*
 * Adapts a per-item key lambda to an index lookup into items.
 */
package com.jalriro.businessmanager.ui.more

class MoreScreenKeyItems<T, K : Any>(
    private val key: (T) -> K,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
