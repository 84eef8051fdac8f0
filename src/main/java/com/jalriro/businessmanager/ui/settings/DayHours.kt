package com.jalriro.businessmanager.ui.settings

/** Horaire d'un jour : ouvert/fermé + plage HH:MM. */
data class DayHours(val open: Boolean, val from: String, val to: String)
