/*
 * Room entity for a supplier; new rows start dirty with no uuid, and id 0 lets Room generate the
 * key on insert.
 */
package com.jalriro.businessmanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "suppliers")
data class Supplier(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phone: String? = null,
    val note: String? = null,
    val uuid: String? = null,
    val dirty: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
)
