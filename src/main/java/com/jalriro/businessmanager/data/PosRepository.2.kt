package com.jalriro.businessmanager.data

import com.jalriro.businessmanager.data.dao.ShoppingDao

// Shopping list operations: renaming and deleting lists, and adding, editing, checking,
// unchecking, deleting and clearing the items inside them. Each item write goes through
// the ShoppingDao and then refreshes the parent list.
class PosRepository(
    private val shoppingDao: ShoppingDao
) {
    // ─── Shopping ───────────────────────────────────────────────────────────

    suspend fun renameShoppingList(id: Long, name: String, emoji: String) {
        // A blank or whitespace-only name is stored as "Liste", so renaming never leaves a list
        // without a visible name.
        shoppingDao.renameList(id, name.trim().ifBlank { "Liste" }, emoji)
    }

    suspend fun deleteShoppingList(id: Long) {
        shoppingDao.deleteList(id)
    }

    suspend fun addShoppingItem(
        listId: Long,
        name: String,
        quantity: Double = 1.0,
        unit: String = "pièce",
        category: String = "Autres",
        productId: Long? = null,
        priceFcfa: Long = 0L
    ) {
        // A blank name inserts nothing and leaves the list untouched. Otherwise the stored name is
        // trimmed, so "  Riz " becomes "Riz".
        if (name.isBlank()) return
        shoppingDao.insertItem(
            ShoppingItem(listId = listId, name = name.trim(), quantity = quantity, unit = unit,
                category = category, productId = productId, priceFcfa = priceFcfa.coerceAtLeast(0))
        )
        shoppingDao.touchList(listId)
    }

    suspend fun updateShoppingItem(item: ShoppingItem) {
        shoppingDao.updateItem(item)
        shoppingDao.touchList(item.listId)
    }

    suspend fun checkShoppingItem(item: ShoppingItem, priceFcfa: Long) {
        // A negative price is saved as 0, the same clamp used when adding an item.
        shoppingDao.setCheckedWithPrice(item.id, true, priceFcfa.coerceAtLeast(0))
        shoppingDao.touchList(item.listId)
    }

    suspend fun uncheckShoppingItem(item: ShoppingItem) {
        shoppingDao.setChecked(item.id, false)
        shoppingDao.touchList(item.listId)
    }

    suspend fun deleteShoppingItem(item: ShoppingItem) {
        shoppingDao.deleteItem(item.id)
        shoppingDao.touchList(item.listId)
    }

    suspend fun clearCheckedItems(listId: Long) {
        shoppingDao.clearChecked(listId)
        shoppingDao.touchList(listId)
    }

}
