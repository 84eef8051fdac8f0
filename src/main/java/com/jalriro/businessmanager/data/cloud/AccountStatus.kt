package com.jalriro.businessmanager.data.cloud

/** État du compte : e-mail vérifié ? établissement créé ? */
data class AccountStatus(val verified: Boolean, val hasEstablishment: Boolean)
