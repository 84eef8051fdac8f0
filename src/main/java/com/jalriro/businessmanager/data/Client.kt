package com.jalriro.businessmanager.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Compte client avec porte-monnaie. Soldes en FCFA. */
@Entity(tableName = "clients", indices = [Index("uuid", unique = true)])
data class Client(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phone: String? = null,
    val note: String? = null,
    @ColumnInfo(name = "balance") val balanceFcfa: Long = 0,
    @ColumnInfo(name = "points") val loyaltyPoints: Long = 0,
    /** Total cumulé des achats en FCFA. */
    @ColumnInfo(name = "totalSpent") val totalSpentFcfa: Long = 0,
    val uuid: String? = null,
    val dirty: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val purchaseCount: Int = 0,
    val syncedAt: Long = 0,
) {
    /** Set again by every copy(), so a saved copy counts as an edit to sync. */
    var updatedAt: Long = System.currentTimeMillis()
}
