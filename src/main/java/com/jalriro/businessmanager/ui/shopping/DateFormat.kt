package com.jalriro.businessmanager.ui.shopping

import com.jalriro.businessmanager.ui.procurement.asShortDate

fun ddMMyyyy(millis: Long): String = asShortDate(millis)

@JvmName("ddMMyyyyOf")
fun Long.ddMMyyyy(): String = ddMMyyyy(this)
