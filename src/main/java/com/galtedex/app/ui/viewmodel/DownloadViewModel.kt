/*
 * Exposes DownloadManager's tasks and stats to the UI and forwards single-task and bulk commands
 * to it. tasks is shared as a StateFlow that starts as an empty list and stays active for 5
 * seconds after the last collector leaves. The bulk actions read its current value, so they act
 * only on tasks that have already been collected.
 */
package com.galtedex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galtedex.app.data.db.DownloadTaskEntity
import com.galtedex.app.data.download.DownloadManager
import com.galtedex.app.data.download.DownloadStats
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DownloadViewModel(val manager: DownloadManager) : ViewModel() {

    val tasks: StateFlow<List<DownloadTaskEntity>> = manager.tasks.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )

    val stats: StateFlow<Map<Long, DownloadStats>> = manager.stats

    fun enqueue(url: String, fileName: String, headers: Map<String, String> = emptyMap()) {
        viewModelScope.launch { manager.enqueue(url, fileName, headers) }
    }

    fun pause(id: Long) {
        manager.pause(id)
    }

    fun resume(id: Long) {
        manager.start(id)
    }

    fun remove(id: Long, deleteLocal: Boolean = false) {
        manager.remove(id, deleteLocal)
    }

    fun pauseAll() {
        // Only tasks with status 0 or 1 are paused, and resumeAll picks only 2 or 4, so every
        // other status is left alone by both.
        tasks.value.filter { it.status == 1 || it.status == 0 }
            .forEach { manager.pause(it.id) }
    }

    fun resumeAll() {
        tasks.value.filter { it.status == 2 || it.status == 4 }
            .forEach { manager.start(it.id) }
    }

    fun removeAll(deleteLocal: Boolean = false) {
        // Walks a copy of the snapshot taken before any removal.
        tasks.value.toList().forEach { manager.remove(it.id, deleteLocal) }
    }

    class Factory(private val manager: DownloadManager) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException for any requested class that DownloadViewModel
            // cannot be assigned to.
            require(modelClass.isAssignableFrom(DownloadViewModel::class.java))
            return DownloadViewModel(manager) as T
        }
    }
}
