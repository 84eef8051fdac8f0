package com.jalriro.businessmanager.ui.caisse

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Heure (HH:mm) d'un instant. */
fun timeOf(millis: Long): String = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(millis))
