package com.jalriro.businessmanager.ui.shopping

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun ddMMyyyy(millis: Long): String = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(millis))

@JvmName("ddMMyyyyOf")
fun Long.ddMMyyyy(): String = ddMMyyyy(this)
