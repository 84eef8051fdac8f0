/*
 * Builds a click handler that selects row for editing; on a closed list the click leaves editItem
 * unchanged.
 */
package com.jalriro.businessmanager.ui.shopping

import androidx.compose.runtime.MutableState

import com.jalriro.businessmanager.data.ShoppingItem

internal fun EditItemClick(
    closed: Boolean,
    row: ShoppingItem,
    editItem: MutableState<ShoppingItem?>
) = { if (!closed) editItem.value = row }
