/*
 * Stores, as a Room row, one category's price change within a happy hour, linked by happyHourId
 * and applied by HappyHourPricing.adjust.
 */
package com.jalriro.businessmanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A value of zero or less leaves the price unchanged.
 */
@Entity(tableName = "happy_hour_adjustments")
data class HappyHourAdjustment(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val happyHourId: Long,
    val category: String,
    val type: String = "reduction",       // "reduction" | "majoration"
    val mode: String = "percentage",      // "percentage" ou montant fixe
    val value: Long = 0
)
