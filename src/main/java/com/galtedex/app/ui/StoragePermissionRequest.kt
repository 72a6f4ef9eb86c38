/*
 * Launches the WRITE_EXTERNAL_STORAGE request; the granted result reaches the launcher's callback,
 * not this caller.
 */
package com.galtedex.app.ui

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher

/** 请求存储写入权限。 */
internal suspend fun requestStoragePermission(
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
}
