/*
 * Wraps Compose content in Material 3 with one fixed light brand color scheme.
 */
package com.zalrinix.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once when the file loads; outline and outlineVariant both reuse the surfaceVariant gray,
 * so borders and dividers render identically.
 */
private val BrandColors = lightColorScheme(
    primary = Color(0xFF12B5A5),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE6F7F5),
    onPrimaryContainer = Color(0xFF0E8F82),
    secondary = Color(0xFF22C55E),
    onSecondary = Color.White,
    tertiary = Color(0xFFF59E0B),
    onTertiary = Color.White,
    background = Color(0xFFF4F6F7),
    onBackground = Color(0xFF1B2426),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1B2426),
    surfaceVariant = Color(0xFFE5E9EB),
    onSurfaceVariant = Color(0xFF5B6B70),
    error = Color(0xFFEF4444),
    onError = Color.White,
    outline = Color(0xFFE5E9EB),
    outlineVariant = Color(0xFFE5E9EB)
)

// The color scheme is always the light brand scheme; darkTheme is accepted but not applied.
@Composable
fun RepairAssistantTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // Only colorScheme is overridden, so typography and shapes keep the MaterialTheme defaults,
    // and every call shares the same BrandColors instance.
    MaterialTheme(
        colorScheme = BrandColors,
        content = content
    )
}
