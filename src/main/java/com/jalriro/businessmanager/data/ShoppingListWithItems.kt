/*
 * Pairs a list row with the items Room loads by listId and derives counts, completion and summed
 * price from them.
 */
package com.jalriro.businessmanager.data

/** A list together with its items, plus progress helpers. */
data class ShoppingListWithItems(
    @androidx.room.Embedded val list: ShoppingList,
    @androidx.room.Relation(parentColumn = "id", entityColumn = "listId")
    val items: List<ShoppingItem>,
) {
    val total: Int get() = items.size
    val taken: Int get() = items.count { it.checked }
    val done: Boolean get() = total > 0 && taken == total
    /**
     * Two of three checked gives about 0.667; no items gives 0 instead of dividing by zero.
     */
    val progress: Float get() = if (total == 0) 0f else taken.toFloat() / total
    val totalPrice: Long get() = items.sumOf { it.priceFcfa }
}
