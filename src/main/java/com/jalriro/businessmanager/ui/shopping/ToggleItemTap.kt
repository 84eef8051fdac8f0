/*
 * Returns a tap handler that passes row to onToggle when invoked.
 */
package com.jalriro.businessmanager.ui.shopping

import com.jalriro.businessmanager.data.ShoppingItem

internal fun ToggleItemTap(onToggle: (ShoppingItem) -> Unit, row: ShoppingItem) =
    { onToggle(row) }
