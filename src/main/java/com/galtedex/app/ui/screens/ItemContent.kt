/*
 * Composable that draws the task at a given list index as a DownloadTaskCard. It wires pause and
 * resume to the view model and routes delete to pendingDelete.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galtedex.app.data.db.DownloadTaskEntity
import com.galtedex.app.data.download.DownloadStats
import com.galtedex.app.ui.viewmodel.DownloadViewModel

class ItemContent(
    private val items: List<DownloadTaskEntity>,
    private val viewModel: DownloadViewModel,
    private val statsState: State<Map<Long, DownloadStats>>,
    private val pendingDelete: MutableState<DownloadTaskEntity?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // Throws if index is outside items, so callers must pass an index within this list.
        val task = items[index]
        val statsMap = statsState.value
        // Null when the map has no entry for this task id; the card then receives null stats.
        val stats = statsMap[task.id]
        DownloadTaskCard(
            entity = task,
            stats = stats,
            onPause = { viewModel.pause(task.id) },
            onResume = { viewModel.resume(task.id) },
            onDelete = { pendingDelete.value = task },
        )
    }
}
