package com.jalriro.businessmanager.data.cloud

/**
 * Session cloud : jeton, établissement, utilisateur et abonnement.
 */
data class CloudAuth(
    val token: String,
    val establishmentUuid: String?,
    val establishmentName: String?,
    val businessType: String?,
    val userEmail: String?,
    val userName: String?,
    val trialEndsAt: Long = 0L,
    val plan: String? = null,
    val onTrial: Boolean = false
)
