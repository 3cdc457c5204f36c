/*
 * Supplies the app's Material 3 theme: a fixed light color scheme built from the palette, a
 * rounded shape scale and the shared Typography, wrapped around the given content. Outside edit
 * mode it also paints the system bars warmWhite and requests dark bar icons. The darkTheme
 * parameter is never read, so the system dark setting does not change the colors.
 */
package com.example.movielab.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

// Always a light color scheme, warm off-white based
private val LightColorScheme = lightColorScheme(
    primary = coffeePrimary,
    onPrimary = textOnCoffee,
    primaryContainer = blushPill,
    onPrimaryContainer = coffeePrimaryDark,
    secondary = coffeePrimaryLight,
    onSecondary = textOnCoffee,
    secondaryContainer = blushPillActive,
    onSecondaryContainer = coffeePrimaryDark,
    background = warmWhite,
    onBackground = textPrimary,
    surface = warmWhiteSurface,
    onSurface = textPrimary,
    surfaceVariant = warmCardBackground,
    onSurfaceVariant = textSecondary,
    outline = warmBorder,
)

/**
 * Corner radii grow with size: 8, 16, 22 and 28 dp from small to extraLarge, while extraSmall
 * keeps its Material default.
 */
val AppShapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

@Composable
fun MovieLabTheme(
    @Suppress("UNUSED_PARAMETER") darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val view = LocalView.current
    // In edit mode, such as a layout preview, the window changes are skipped.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar settings are applied
        // again whenever the theme recomposes.
        SideEffect {
            // If the view's context is not an Activity, the cast gives null and the block exits
            // without changing the bars.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            // Both bars match the warmWhite background, so the app reads edge to edge.
            window.statusBarColor = warmWhite.toArgb()
            window.navigationBarColor = warmWhite.toArgb()
            // A light appearance means dark icons, which stay readable on the warmWhite bars.
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = true
                isAppearanceLightNavigationBars = true
            }
        }
    }

    MaterialTheme(
        colorScheme = LightColorScheme,
        shapes = AppShapes,
        typography = Typography,
        content = content,
    )
}
