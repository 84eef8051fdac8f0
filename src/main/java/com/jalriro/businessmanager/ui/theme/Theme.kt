/*
 * Builds one light and one dark Material 3 color scheme from the palette constants. HorizonsTheme
 * picks one of them and wraps its content in MaterialTheme with the app's typography and shapes.
 * Both schemes are created once when the file is loaded and shared by every call. The dark scheme
 * reverses the light one's contrast, putting dark Ink text on its light accents.
 */
package com.jalriro.businessmanager.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Secondary uses the same indigo as primary, so secondary-styled components differ only through
 * the lighter secondaryContainer. Tertiary carries the amber warning tones. Any role not passed
 * here keeps the library's default light value.
 */
private val LightColors = lightColorScheme(
    // Brand
    primary = Indigo,
    onPrimary = Color.White,
    primaryContainer = Indigo100,
    onPrimaryContainer = IndigoOnContainer,

    // Secondary
    secondary = Indigo,
    onSecondary = Color.White,
    secondaryContainer = Indigo50,
    onSecondaryContainer = IndigoOnContainer,

    // Tertiary (warning tones)
    tertiary = warn,
    onTertiary = Color.White,
    tertiaryContainer = WarnContainer,
    onTertiaryContainer = WarnOnContainer,

    // Surfaces
    background = Canvas,                 // app background behind cards
    onBackground = Ink,
    surface = Color.White,               // cards / sheets
    onSurface = Ink,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = Muted,

    // Status
    error = Danger,
    onError = Color.White,
    errorContainer = DangerContainer,
    onErrorContainer = DangerOnContainer,

    // Outlines
    outline = Color(0xFFD7D9E0),
    outlineVariant = Line,
)

// ── Dark theme ───────────────────────────────────────────────────────────
private val DarkColors = darkColorScheme(
    primary = IndigoLight,
    onPrimary = Ink,
    primaryContainer = Indigo900,
    onPrimaryContainer = Indigo100,

    secondary = IndigoLight,
    onSecondary = Ink,
    secondaryContainer = SurfaceVariantDark,
    onSecondaryContainer = Indigo100,

    tertiary = Color(0xFFFBBF24),
    onTertiary = Ink,
    tertiaryContainer = Color(0xFF78350F),
    onTertiaryContainer = Color(0xFFFDE68A),

    background = BgDark,
    onBackground = OnDark,
    surface = SurfaceDarkElevated,       // cards / sheets
    onSurface = OnDark,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = MutedDark,        // secondary text on dark

    error = Color(0xFFF87171),
    onError = Ink,
    errorContainer = Color(0xFF7F1D1D),
    onErrorContainer = Color(0xFFFECACA),

    outline = Color(0xFF3A3850),
    outlineVariant = SurfaceVariantDark,
)

/** Material 3's type scale, unchanged. */
val AppTypography = Typography()

/** Rounded corners, a little softer than Material's defaults. */
val AppShapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
)

/** App theme: indigo brand palette, light or dark (follows the system by default). */
@Composable
fun HorizonsTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to isSystemInDarkTheme(), which is read during composition, so a
    // system-wide switch recomposes into the other scheme. Passing the value explicitly overrides
    // this; for example, darkTheme = true forces DarkColors even on a light system.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = AppTypography,
        shapes = AppShapes,
        content = content,
    )
}
