package com.jalriro.businessmanager.data

/** Un « happy hour » / « boost-vente », actif ou non. */
data class HappyHour(
    val id: Long = 0,
    val name: String,
    val active: Boolean = false,
    val uuid: String? = null,
    val dirty: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
