/*
 * Fixed ARGB color constants that both of the theme's color schemes draw on. Each status hue comes
 * with a pale container tint, and warning and danger also get a darker tone for text drawn on that
 * tint.
 */
package com.jalriro.businessmanager.ui.theme

import androidx.compose.ui.graphics.Color

// ── Brand.
val Indigo = Color(0xFF4F46E5)
val IndigoDark = Color(0xFF4338CA)
val Indigo100 = Color(0xFFE0E7FF)

// ── Light surfaces & text.
val Indigo50 = Color(0xFFEEF2FF)
val IndigoOnContainer = Color(0xFF3730A3)

/**
 * Ink is also the text color on the bright accents of the dark scheme.
 */
val Ink = Color(0xFF1E1B2E)
val Canvas = Color(0xFFF8F9FB)
val Muted = Color(0xFF6B7280)
val Line = Color(0xFFE8E8EF)

val SurfaceVariantLight = Color(0xFFEEF0F4)

// ── Status tints (container + on-container).
val success = Color(0xFF16A34A)
val SuccessContainer = Color(0xFFDCFCE7)

val warn = Color(0xFFD97706)
val WarnContainer = Color(0xFFFEF3C7)
val WarnOnContainer = Color(0xFF92400E)

val Danger = Color(0xFFDC2626)
val DangerContainer = Color(0xFFFEE2E2)
val DangerOnContainer = Color(0xFF991B1B)

// ── Dark palette.
val IndigoLight = Color(0xFF818CF8)
val Indigo900 = Color(0xFF312E81)

val BgDark = Color(0xFF131221)
val SurfaceDarkElevated = Color(0xFF1C1B2E)
val SurfaceVariantDark = Color(0xFF2C2A42)
val OnDark = Color(0xFFECECF4)
val MutedDark = Color(0xFFA7A7BA)
