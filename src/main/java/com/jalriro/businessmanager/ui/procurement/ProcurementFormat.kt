package com.jalriro.businessmanager.ui.procurement

import java.text.SimpleDateFormat
import java.util.Locale

/** Date courte des bons de commande et bordereaux. */
val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE)

fun asShortDate(millis: Long): String = pdfDate(millis)

@JvmName("asShortDateOf")
fun Long.asShortDate(): String = asShortDate(this)
