package com.jalriro.businessmanager.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A server (waiter) who can be assigned to open orders; deactivated rather than deleted. */
@Entity(tableName = "servers")
data class Server(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    @ColumnInfo(name = "uuid") val uuid: String? = null,
    val active: Boolean = true,
    val pendingSync: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val syncedAt: Long = 0,
) {
    /** Set again by every copy(), so a saved copy counts as an edit to sync. */
    var updatedAt: Long = System.currentTimeMillis()
}
