package com.galtedex.app.data.prefs

import android.content.Context
import androidx.core.content.edit

/**
 * App settings in SharedPreferences. Each property reads storage on every access, so the
 * download manager's providers see a change at once.
 */
class SettingsRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var downloadThreads: Int
        get() = prefs.getInt("download_threads", 4)
        set(value) = prefs.edit { putInt("download_threads", value) }

    /** A SAF tree URI; blank means the public Download folder. */
    var downloadDirUri: String
        get() = prefs.getString("download_dir_uri", "").orEmpty()
        set(value) = prefs.edit { putString("download_dir_uri", value) }

    var maxConcurrentDownloads: Int
        get() = prefs.getInt("max_concurrent", 2)
        set(value) = prefs.edit { putInt("max_concurrent", value) }

    /** KB/s; 0 means no limit. */
    var downloadSpeedLimit: Long
        get() = prefs.getLong("speed_limit_kb", 0L)
        set(value) = prefs.edit { putLong("speed_limit_kb", value) }

    var downloadRetryCount: Int
        get() = prefs.getInt("retry_count", 3)
        set(value) = prefs.edit { putInt("retry_count", value) }

    var keepDownloadWhenLocked: Boolean
        get() = prefs.getBoolean("keep_when_locked", false)
        set(value) = prefs.edit { putBoolean("keep_when_locked", value) }

    var notificationShowSpeed: Boolean
        get() = prefs.getBoolean("notification_speed", true)
        set(value) = prefs.edit { putBoolean("notification_speed", value) }

    var ignoreSslCert: Boolean
        get() = prefs.getBoolean("ignore_ssl", false)
        set(value) = prefs.edit { putBoolean("ignore_ssl", value) }

    /** 0 follow system, 1 light, 2 dark. */
    fun getDarkMode(): Int = prefs.getInt("dark_mode", 0)
    fun setDarkMode(value: Int) = prefs.edit { putInt("dark_mode", value) }

    /** 0 default, 1 dynamic, 2 custom seed. */
    fun getThemeColorMode(): Int = prefs.getInt("color_mode", 0)
    fun setThemeColorMode(value: Int) = prefs.edit { putInt("color_mode", value) }

    fun getThemeSeedColor(): Long = prefs.getLong("seed_color", 0xFF415F91)
    fun setThemeSeedColor(argb: Long) = prefs.edit { putLong("seed_color", argb) }
}
