/*
 * Acts as a one-shot collector of the download task list: the first emission with a task in status
 * 0 or 1 marks the guide as handled. The battery guide flag is then raised only if keeping
 * downloads while locked is on and the app is not exempt from battery optimization.
 */
package com.galtedex.app.ui

import android.content.Context
import android.os.PowerManager

import androidx.compose.runtime.MutableState

import com.galtedex.app.data.db.DownloadTaskEntity
import com.galtedex.app.data.prefs.SettingsRepository

import kotlinx.coroutines.flow.FlowCollector

internal class BatteryGuideCollector(
    private val context: Context,
    private val settings: SettingsRepository,
    private val batteryGuideShown: MutableState<Boolean>,
    private val showBatteryGuide: MutableState<Boolean>,
) : FlowCollector<List<DownloadTaskEntity>> {
    override suspend fun emit(value: List<DownloadTaskEntity>) {
        if (batteryGuideShown.value) return
        // 出现状态为 0 或 1 的任务时只提示一次
        if (value.any { it.status == 1 || it.status == 0 }) {
            // This is set before the checks below, so even when they fail, later emissions return
            // early at the top.
            batteryGuideShown.value = true
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A missing PowerManager counts as not exempt, so the guide can still be shown.
            val isIgnoring = pm?.isIgnoringBatteryOptimizations(context.packageName) == true
            if (settings.keepDownloadWhenLocked && !isIgnoring) {
                showBatteryGuide.value = true
            }
        }
    }
}
