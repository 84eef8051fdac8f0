package com.jalriro.businessmanager.data

/** Mouvement de caisse (entrée ou sortie) lié à une session. */
data class CashMovement(
    val id: Long = 0,
    val sessionId: Long,
    val isCredit: Boolean,
    val amountFcfa: Long,
    val reason: String? = null,
    val at: Long = System.currentTimeMillis()
)
