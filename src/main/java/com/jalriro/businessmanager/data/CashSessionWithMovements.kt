package com.jalriro.businessmanager.data

import androidx.room.Embedded
import androidx.room.Relation

/** Une journée de caisse et ses mouvements. */
data class CashSessionWithMovements(
    @Embedded val session: CashSession,
    @Relation(parentColumn = "id", entityColumn = "sessionId")
    val movements: List<CashMovement>
)
