package com.jalriro.businessmanager.ui.procurement

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Date courte des bons de commande et bordereaux. */
val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE)

fun asShortDate(millis: Long): String = dateFormat.format(Date(millis))

@JvmName("asShortDateOf")
fun Long.asShortDate(): String = asShortDate(this)

/** Quantité sans décimale inutile : 2.0 -> "2", 1.5 reste "1.5". */
fun trimQty(q: Double): String =
    if (q == q.toLong().toDouble()) "${q.toLong()}" else q.toString()
