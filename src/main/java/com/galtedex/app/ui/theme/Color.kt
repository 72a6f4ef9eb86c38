/*
 * Theme-dependent colours read the current MaterialTheme scheme, so they are composable getters
 * that follow light or dark mode, while the two accents are fixed constants.
 */
package com.galtedex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 科技风配色：底色与文字随当前主题（明/暗）取色，强调色固定
val techBackground: Color @Composable get() = MaterialTheme.colorScheme.background
val techSurface: Color @Composable get() = MaterialTheme.colorScheme.surfaceContainerHighest
val techTextPrimary: Color @Composable get() = MaterialTheme.colorScheme.onSurface
val techTextSecondary: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
val techCyan = Color(0xFF00ACC1)
val techPurple = Color(0xFF7C4DFF)
