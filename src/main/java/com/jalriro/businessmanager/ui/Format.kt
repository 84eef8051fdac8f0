package com.jalriro.businessmanager.ui

/** Montant en francs CFA, milliers séparés par une espace : 12 500 FCFA. */
fun formatFcfa(amount: Long): String {
    val digits = kotlin.math.abs(amount).toString().reversed().chunked(3).joinToString(" ").reversed()
    return (if (amount < 0) "-" else "") + digits + " FCFA"
}
