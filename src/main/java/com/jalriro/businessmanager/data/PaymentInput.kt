package com.jalriro.businessmanager.data

/** A single payment entered at settlement (method + amount). */
data class PaymentInput(val method: String, val amountFcfa: Long)
