package com.jalriro.businessmanager.data

/**
 * New instances default to dirty and take createdAt at construction.
 */
data class Zone(
    val id: Long = 0,
    val name: String,
    val active: Boolean = true,
    val uuid: String? = null,
    val dirty: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
