package com.jalriro.businessmanager.ui.caisse

/** Une coupure / pièce de la caisse. */
internal data class Denom(val label: String, val value: Int)
