/*
 * Picks a Material colour scheme from ThemeController's dark mode and colour mode, then wraps
 * content in MaterialTheme with the app Typography. Dark mode is resolved first and feeds every
 * scheme choice.
 */
package com.galtedex.app.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Applies ThemeController's state: dark mode (0 system, 1 light, 2 dark) and colour mode
 * (0 default, 1 system dynamic colours on Android 12+, 2 the custom seed colour as primary).
 */
@Composable
fun GaltedexTheme(content: @Composable () -> Unit) {
    // Any darkMode other than 1 or 2 follows the system setting.
    val dark = when (ThemeController.darkMode) {
        1 -> false
        2 -> true
        else -> isSystemInDarkTheme()
    }
    val seed = Color(ThemeController.seedColor)
    val scheme = when {
        // Dynamic colours need API 31; with colorMode 1 on an older device this case is skipped
        // and the default scheme below applies.
        ThemeController.colorMode == 1 && Build.VERSION.SDK_INT >= 31 ->
            if (dark) dynamicDarkColorScheme(LocalContext.current) else dynamicLightColorScheme(LocalContext.current)
        // Only primary comes from the seed; the other roles keep the builder's defaults.
        ThemeController.colorMode == 2 -> if (dark) darkColorScheme(primary = seed) else lightColorScheme(primary = seed)
        else -> if (dark) darkColorScheme() else lightColorScheme()
    }
    MaterialTheme(colorScheme = scheme, typography = Typography, content = content)
}
