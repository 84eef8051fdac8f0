package com.jalriro.businessmanager.ui

/** Cycle de statut des postes cuisine. */
object KitchenStatus {
    /**
     * Null, "nouveau" and any unknown value all show as "À préparer".
     */
    fun label(s: String?): String = when (s) {
        "pret" -> "Prêt"
        "en_cours" -> "En préparation"
        else -> "À préparer"
    }

    /** Prochain statut du cycle, ou null au terme du cycle (pret) ou pour un statut inconnu. */
    fun next(s: String?): String? = when (s) {
        "nouveau", null, "" -> "en_cours"
        "en_cours" -> "pret"
        else -> null
    }
}
