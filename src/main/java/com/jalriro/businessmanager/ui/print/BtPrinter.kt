package com.jalriro.businessmanager.ui.print

/** Imprimante thermique Bluetooth associée (= périphérique déjà appairé dans les réglages Android). */
data class BtPrinter(val name: String, val address: String)
