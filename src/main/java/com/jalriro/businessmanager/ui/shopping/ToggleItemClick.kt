/*
 * Wraps onToggle in a no-argument click handler bound to row.
 */
package com.jalriro.businessmanager.ui.shopping

import com.jalriro.businessmanager.data.ShoppingItem

internal fun ToggleItemClick(onToggle: (ShoppingItem) -> Unit, row: ShoppingItem) =
    { onToggle(row) }
