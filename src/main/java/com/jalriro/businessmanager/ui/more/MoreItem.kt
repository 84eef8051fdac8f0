package com.jalriro.businessmanager.ui.more

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Items are disabled unless enabled is passed as true.
 */
private data class MoreItem(val label: String, val icon: ImageVector, val enabled: Boolean = false)
