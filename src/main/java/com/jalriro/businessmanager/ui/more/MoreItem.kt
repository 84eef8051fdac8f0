package com.jalriro.businessmanager.ui.more

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Items are disabled unless enabled is passed as true. The label is both the shown text and the
 * key that decides which callback a tap runs, so renaming a tile means changing its branch too.
 */
internal data class MoreItem(val label: String, val icon: ImageVector, val enabled: Boolean = false)
