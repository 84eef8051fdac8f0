package com.jalriro.businessmanager.data

/** Libellé d'un mode de paiement stocké ; un mode inconnu s'affiche tel quel. */
fun paymentMethodLabel(method: String): String = when (method) {
    "especes" -> "Espèces"
    // A cash sale row stores the word the session's cash totals read (RecordSale).
    "CASH" -> "Espèces"
    "mobile_money" -> "Mobile Money"
    "carte" -> "Carte bancaire"
    "multiple" -> "Paiement multiple"
    else -> method
}
