/*
 * Adapts a per-item contentType lambda to an index lookup into items.
 */
package com.jalriro.businessmanager.ui.more

class MoreScreenContentTypeItems<T, C : Any>(
    private val contentType: (T) -> C?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
