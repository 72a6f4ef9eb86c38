/*
 * Composable wrapper that renders one folder's tasks as a FolderDownloadGroup. It forwards pause
 * and resume by id to the view model and hands delete requests to the shared pendingDelete state.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galtedex.app.data.db.DownloadTaskEntity
import com.galtedex.app.data.download.DownloadStats
import com.galtedex.app.ui.viewmodel.DownloadViewModel

internal class FolderGroupContent(
    private val folder: String,
    private val groupTasks: List<DownloadTaskEntity>,
    private val viewModel: DownloadViewModel,
    private val statsState: State<Map<Long, DownloadStats>>,
    private val pendingDelete: MutableState<DownloadTaskEntity?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading the State here subscribes this composition to stats updates, so the group
        // redraws whenever the stats map changes.
        val stats = statsState.value
        FolderDownloadGroup(
            folder = folder,
            tasks = groupTasks,
            stats = stats,
            onPause = { id -> viewModel.pause(id) },
            onResume = { id -> viewModel.resume(id) },
            onDelete = { entity -> pendingDelete.value = entity },
        )
    }
}
