package com.jalriro.businessmanager.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters

/** A shopping list: a name and an emoji, optionally closed. */
@Entity(tableName = "shopping_lists")
data class ShoppingList(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val emoji: String = "🛒",
    @ColumnInfo(name = "status", typeAffinity = ColumnInfo.TEXT) @field:TypeConverters(ListStatus::class) val closed: Boolean = false,
    val closedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)

/** The status column holds 'closed' once the list is closed, the word closeList writes. */
object ListStatus {
    @TypeConverter @JvmStatic fun toColumn(closed: Boolean): String = if (closed) "closed" else "open"
    @TypeConverter @JvmStatic fun fromColumn(status: String): Boolean = status == "closed"
}
