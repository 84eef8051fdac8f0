package com.jalriro.businessmanager.data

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
    val balanceFcfa: Long = 0,
    val loyaltyPoints: Long = 0,
    /** Total cumulé des achats en FCFA. */
    val totalSpentFcfa: Long = 0,
    val uuid: String? = null,
    val dirty: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
)
