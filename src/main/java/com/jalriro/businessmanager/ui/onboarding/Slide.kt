package com.jalriro.businessmanager.ui.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds one slide's icon, title and body text; visible only within this file.
 */
private data class Slide(val icon: ImageVector, val title: String, val text: String)
