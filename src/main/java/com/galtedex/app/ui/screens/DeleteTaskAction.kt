/*
 * Delete callback for one task: invoking it only stores the task in pendingDelete and deletes
 * nothing itself.
 */
package com.galtedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.galtedex.app.data.db.DownloadTaskEntity

internal class DeleteTaskAction(
    private val task: DownloadTaskEntity,
    private val pendingDelete: MutableState<DownloadTaskEntity?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = task
    }
}
