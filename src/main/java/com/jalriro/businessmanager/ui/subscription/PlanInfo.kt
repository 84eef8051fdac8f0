package com.jalriro.businessmanager.ui.subscription

/** Données d'affichage d'une formule. */
internal data class PlanInfo(
    val key: String,
    val name: String,
    val price: String,
    val tagline: String,
    val features: List<String>,
    val recommended: Boolean = false,
)
