package com.jalriro.businessmanager.ui.procurement

import android.app.DatePickerDialog
import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Date courte des bons de commande et bordereaux. */
val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE)

fun asShortDate(millis: Long): String = pdfDate(millis)

@JvmName("asShortDateOf")
fun Long.asShortDate(): String = asShortDate(this)

/** Opens the date picker on [initial] (today when null) and hands on the chosen day at midnight. */
fun pickDate(context: Context, initial: Long?, onPicked: (Long) -> Unit) {
    val cal = Calendar.getInstance().apply { initial?.let { timeInMillis = it } }
    DatePickerDialog(context, { _, y, m, d ->
        onPicked(Calendar.getInstance().apply {
            set(y, m, d, 0, 0, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis)
    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
}
