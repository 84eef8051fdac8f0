/*
 * Turns a per-order key function into a lookup by list index over the given orders.
 */
package com.jalriro.businessmanager.ui.procurement

import com.jalriro.businessmanager.data.PurchaseOrder

private class KeyAt(
    private val key: (PurchaseOrder) -> Any,
    private val items: List<PurchaseOrder>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
