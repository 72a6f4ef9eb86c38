/*
 * Pause callback bound to one task; invoking it asks the view model to pause that task's id.
 */
package com.galtedex.app.ui.screens

import com.galtedex.app.data.db.DownloadTaskEntity
import com.galtedex.app.ui.viewmodel.DownloadViewModel

internal class PauseTaskAction(
    private val viewModel: DownloadViewModel,
    private val task: DownloadTaskEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.pause(task.id)
    }
}
