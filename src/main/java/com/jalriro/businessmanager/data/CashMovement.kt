package com.jalriro.businessmanager.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters

/** Mouvement de caisse (entrée ou sortie) lié à une session. */
@Entity(tableName = "cash_movements")
data class CashMovement(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    @ColumnInfo(name = "type", typeAffinity = ColumnInfo.TEXT) @field:TypeConverters(MovementType::class) val isCredit: Boolean,
    @ColumnInfo(name = "amount") val amountFcfa: Long,
    val reason: String? = null,
    @ColumnInfo(name = "timestamp") val at: Long = System.currentTimeMillis()
)

/** The type column holds 'CREDIT' or 'DEBIT', the words the totals' SQL looks for. */
object MovementType {
    @TypeConverter @JvmStatic fun toColumn(isCredit: Boolean): String = if (isCredit) "CREDIT" else "DEBIT"
    @TypeConverter @JvmStatic fun fromColumn(type: String): Boolean = type == "CREDIT"
}
