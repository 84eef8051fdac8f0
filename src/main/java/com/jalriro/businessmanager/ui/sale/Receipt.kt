package com.jalriro.businessmanager.ui.sale

import com.jalriro.businessmanager.data.CartLine
import com.jalriro.businessmanager.data.PaymentInput

/**
 * Reçu d'une vente encaissée, tel que l'affichent ReceiptScreen, ReceiptRenderer et
 * BluetoothPrinter. Montants en FCFA : discount est la remise saisie, promo la remise des
 * promotions, credit le reste mis sur le compte du client ; time en millisecondes epoch.
 */
data class Receipt(
    val lines: List<CartLine>,
    val subtotal: Long,
    val discount: Long,
    val total: Long,
    val paid: Long,
    val change: Long,
    val time: Long,
    val clientName: String?,
    val credit: Long,
    val promo: Long,
    val payments: List<PaymentInput>,
)
