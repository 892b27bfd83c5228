/*
 * Defines the app's light and dark Material 3 color schemes and applies one of them through
 * MaterialTheme. SyteRexTheme uses the dark scheme when darkTheme is true, and by default
 * darkTheme follows the system dark-mode setting. Screens get these colors by being placed inside
 * SyteRexTheme's content.
 */
package com.syterex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Named colors shared by both schemes, so paired roles stay identical: RoadBlue is the light
 * primary and also the dark inversePrimary.
 */
private val RoadBlue = Color(0xFF1A73E8)
private val Navy = Color(0xFF0F1B2D)
private val InkBlue = Color(0xFF16243A)

/**
 * Any role not passed here, such as the error colors, keeps its lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary = RoadBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E4FF),
    onPrimaryContainer = Navy,
    inversePrimary = Color(0xFF8FB4E8),
    secondary = Color(0xFF55677F),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCE6F2),
    onSecondaryContainer = InkBlue,
    tertiary = Color(0xFF3E5A78),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD8E6F4),
    onTertiaryContainer = Color(0xFF12263C),
    background = Color(0xFFF7F9FC),
    onBackground = InkBlue,
    surface = Color(0xFFFBFCFE),
    onSurface = InkBlue,
    surfaceVariant = Color(0xFFE2E9F1),
    onSurfaceVariant = Color(0xFF556270),
    surfaceTint = RoadBlue,
    inverseSurface = InkBlue,
    inverseOnSurface = Color(0xFFEEF2F7),
    outline = Color(0xFF74808F),
    outlineVariant = Color(0xFFC3CDD8)
)

/**
 * Each light container color for primary, secondary and tertiary reappears here as the matching
 * on-container color; for example, the light secondaryContainer value is the dark
 * onSecondaryContainer.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF8AB4F8),
    onPrimary = Navy,
    primaryContainer = Color(0xFF274B77),
    onPrimaryContainer = Color(0xFFD6E4FF),
    inversePrimary = RoadBlue,
    secondary = Color(0xFFA9BDD4),
    onSecondary = InkBlue,
    secondaryContainer = Color(0xFF35485E),
    onSecondaryContainer = Color(0xFFDCE6F2),
    tertiary = Color(0xFF9FC2E0),
    onTertiary = Color(0xFF12263C),
    tertiaryContainer = Color(0xFF2C4258),
    onTertiaryContainer = Color(0xFFD8E6F4),
    background = Navy,
    onBackground = Color(0xFFE4EAF2),
    surface = Color(0xFF142235),
    onSurface = Color(0xFFE4EAF2),
    surfaceVariant = Color(0xFF2A3A4E),
    onSurfaceVariant = Color(0xFFB7C3D0),
    surfaceTint = Color(0xFF8AB4F8),
    inverseSurface = Color(0xFFE4EAF2),
    inverseOnSurface = InkBlue,
    outline = Color(0xFF7C8A9C),
    outlineVariant = Color(0xFF3A4A5C)
)

@Composable
fun SyteRexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only the color scheme is customised, so typography and shapes keep their MaterialTheme
    // defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
