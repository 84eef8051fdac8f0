package com.jalriro.businessmanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Un « happy hour » / « boost-vente », actif ou non. */
@Entity(tableName = "happy_hours")
data class HappyHour(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val active: Boolean = false,
    val uuid: String? = null,
    val pendingSync: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val syncedAt: Long = 0,
)
