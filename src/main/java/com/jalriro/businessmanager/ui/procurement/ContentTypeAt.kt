/*
 * Adapts a per-order content-type function into a lookup by list index over the given purchase
 * orders.
 */
package com.jalriro.businessmanager.ui.procurement

import com.jalriro.businessmanager.data.PurchaseOrder

private class ContentTypeAt(
    private val contentType: (PurchaseOrder) -> Any?,
    private val items: List<PurchaseOrder>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
