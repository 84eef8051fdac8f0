/*
 * Draws the icon for a password visibility toggle from a shared MutableState flag and only reads
 * it: the caller flips the flag, and while the password is visible the crossed-eye "hide" icon
 * appears.
 */
package com.jalriro.businessmanager.ui.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordVisibilityIcon(visible: MutableState<Boolean>) {
    Icon(
        imageVector = if (visible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (visible.value) "Masquer le mot de passe" else "Afficher le mot de passe",
    )
}
