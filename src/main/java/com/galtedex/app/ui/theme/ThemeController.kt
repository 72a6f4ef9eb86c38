/*
 * Keeps dark mode, color mode and seed color as Compose state, so composables that read the
 * getters recompose when a value changes. The values are loaded from SettingsRepository once in
 * init and written back on every setter call. Until init runs, the getters return the defaults 0,
 * 0 and the built-in seed.
 */
package com.galtedex.app.ui.theme

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.galtedex.app.data.prefs.SettingsRepository

/**
 * 全局主题控制器：内存态 + 持久化，Compose 观察状态即可响应变化
 */
object ThemeController {

    private val darkModeState = mutableStateOf(0)
    private val colorModeState = mutableStateOf(0)
    private val seedColorState = mutableStateOf(0xFF415F91)
    private var initialized = false

    val darkMode: Int get() = darkModeState.value
    val colorMode: Int get() = colorModeState.value
    val seedColor: Long get() = seedColorState.value

    fun init(context: Context) {
        // Only the first call reads storage; later calls do nothing, even with another context.
        if (initialized) return
        val repo = SettingsRepository(context)
        darkModeState.value = repo.getDarkMode()
        colorModeState.value = repo.getThemeColorMode()
        seedColorState.value = repo.getThemeSeedColor()
        initialized = true
    }

    fun setDarkMode(context: Context, value: Int) {
        // Out-of-range input is clamped before it is stored, so 5 becomes 2 and -1 becomes 0.
        darkModeState.value = value.coerceIn(0, 2)
        SettingsRepository(context).setDarkMode(darkModeState.value)
    }

    fun setColorMode(context: Context, value: Int) {
        colorModeState.value = value.coerceIn(0, 2)
        SettingsRepository(context).setThemeColorMode(colorModeState.value)
    }

    fun setSeedColor(context: Context, argb: Long) {
        seedColorState.value = argb
        // 设置自定义主题色时自动切换到自定义模式
        colorModeState.value = 2
        val repo = SettingsRepository(context)
        repo.setThemeSeedColor(argb)
        repo.setThemeColorMode(2)
    }
}
