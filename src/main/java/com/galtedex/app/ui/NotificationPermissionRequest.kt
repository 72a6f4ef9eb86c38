/*
 * Launches the POST_NOTIFICATIONS request; the granted result reaches the launcher's callback, not
 * this caller.
 */
package com.galtedex.app.ui

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher

/** 请求通知权限。 */
internal suspend fun requestNotificationPermission(
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
}
