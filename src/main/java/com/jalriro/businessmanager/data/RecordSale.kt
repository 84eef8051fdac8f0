package com.jalriro.businessmanager.data

/**
 * Actée par L'ENCAISSEMENT. Les lignes du panier sont figées (prix au moment de la vente) ;
 * le ramassage des stocks réduit le stock des produits suivis. Si un client est rattaché, sa
 * dette (crédit non payé) s'ajoute à son solde et son total achats/points s'incrémente.
 */
suspend fun recordSale(
    repo: PosRepository,
    cart: List<CartLine>,
    discountFcfa: Long,
    payments: List<PaymentInput>,
    clientId: Long?,
    clientName: String?,
    creditFcfa: Long,
): Long {
    val subtotal = cart.sumOf { it.lineTotal }
    // A discount above the subtotal gives a total of 0, never a negative one. For example, a
    // subtotal of 5000 with a discount of 7000 gives a total of 0.
    val total = (subtotal - discountFcfa).coerceAtLeast(0)
    val paid = payments.sumOf { it.amountFcfa }
    // Underpayment yields zero change; the unpaid part is carried by creditFcfa, not here.
    val change = (paid - total).coerceAtLeast(0)

    // Zero or negative amounts are dropped from both the method label and stored payments; none
    // left means "especes".
    val activePayments = payments.filter { it.amountFcfa > 0 }
    val paymentMethod = when {
        activePayments.size == 1 -> activePayments.first().method
        activePayments.isEmpty() -> "especes"
        else -> "multiple"
    }

    val sale = Sale(
        totalFcfa = total,
        discountFcfa = discountFcfa,
        paidFcfa = paid,
        changeFcfa = change,
        // The session's cash totals (SaleDao) count the sales whose method column reads 'CASH'.
        paymentMethod = if (paymentMethod == "especes") "CASH" else paymentMethod,
        clientId = clientId,
        clientName = clientName,
        sessionId = repo.cashSessionDao.getCurrent()?.id, // l’ENCAISSEMENT entraîne le tiroir
    )
    // The generated saleId must exist before lines and payments can reference it.
    val saleId = repo.saleDao.insertSale(sale)
    repo.saleDao.insertLines(cart.map {
        SaleLine(saleId = saleId, productId = it.product.id,
            productName = it.product.name, unitPriceFcfa = it.product.priceFcfa,
            quantity = it.quantity, lineTotalFcfa = it.lineTotal)
    })
    repo.saleDao.insertPayments(activePayments.map {
        SalePayment(saleId = saleId, method = it.method, amountFcfa = it.amountFcfa)
    })
    // Untracked products keep their stock unchanged.
    cart.forEach { if (it.product.trackStock) repo.productDao.decrementStock(it.product.id, it.quantity) }

    if (clientId != null) {
        // Integer division: a total of 2599 gives 25. addPurchase sets the balance to 0, so it
        // runs before the credit is added.
        repo.clientDao.addPurchase(clientId, total / 100, total)
        // Only a positive credit increases the client balance.
        if (creditFcfa > 0) repo.clientDao.addToBalance(clientId, creditFcfa)
    }
    return saleId
}
