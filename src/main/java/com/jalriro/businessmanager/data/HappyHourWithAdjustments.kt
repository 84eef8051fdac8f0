/*
 * Room loads a happy hour together with every adjustment whose happyHourId equals its id.
 */
package com.jalriro.businessmanager.data

import androidx.room.Embedded
import androidx.room.Relation

data class HappyHourWithAdjustments(
    @Embedded val happyHour: HappyHour,
    @Relation(parentColumn = "id", entityColumn = "happyHourId")
    val adjustments: List<HappyHourAdjustment>
)
