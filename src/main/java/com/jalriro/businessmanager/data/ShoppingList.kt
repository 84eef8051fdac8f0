package com.jalriro.businessmanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A shopping list: a name and an emoji, optionally closed. */
@Entity(tableName = "shopping_list")
data class ShoppingList(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val emoji: String = "🛒",
    val closed: Boolean = false,
    val closedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
