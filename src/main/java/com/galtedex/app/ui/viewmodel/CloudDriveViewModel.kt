package com.galtedex.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galtedex.app.data.download.DownloadManager
import com.galtedex.app.data.network.DriveWebApi
import com.galtedex.app.data.network.model.DownloadItem
import com.galtedex.app.data.network.model.ShareFile
import com.galtedex.app.ui.SnackbarController
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** One drive's own files as the browser uses them; [root] is the id of the top folder. */
interface DriveFiles {
    val root: String
    suspend fun list(dir: String): List<ShareFile>
    suspend fun move(ids: List<String>, to: String)
    suspend fun rename(id: String, name: String)
    suspend fun delete(ids: List<String>)
    suspend fun share(ids: List<String>, title: String): String
    suspend fun downloads(files: List<ShareFile>): List<DownloadItem>
}

/** Quark's or UC's drive through their web API, with the cookie read at each call. */
class CookieDriveFiles(private val api: DriveWebApi, private val cookieProvider: suspend () -> String?) : DriveFiles {
    private suspend fun cookie() = cookieProvider() ?: throw IOException("请先登录${api.label}")
    override val root = "0"
    override suspend fun list(dir: String) = api.list(cookie(), dir)
    override suspend fun move(ids: List<String>, to: String) = api.move(cookie(), ids, to)
    override suspend fun rename(id: String, name: String) = api.rename(cookie(), id, name)
    override suspend fun delete(ids: List<String>) = api.delete(cookie(), ids)
    override suspend fun share(ids: List<String>, title: String) = api.share(cookie(), ids, title)
    override suspend fun downloads(files: List<ShareFile>) = api.downloads(cookie(), files)
}

/**
 * The browser of one own drive: the open folder's listing as the drive's UI state [S] (built by [loading],
 * [error] and [loaded]), the folders opened on the way, multi-select, the file actions and the move-folder
 * picker. Failed actions show their message through [SnackbarController].
 */
abstract class CloudDriveViewModel<S>(
    private val drive: DriveFiles,
    private val downloadManager: DownloadManager,
    private val loading: S,
    private val error: (String) -> S,
    private val loaded: (files: List<ShareFile>, pathNames: List<String>, dirFid: String) -> S,
) : ViewModel() {
    private val _state = MutableStateFlow(loading)
    val state: StateFlow<S> = _state
    /** The folders opened from the root; the last one is shown. */
    val path = mutableStateListOf<ShareFile>()
    private var files = emptyList<ShareFile>()
    private var loadJob: Job? = null
    var refreshing by mutableStateOf(false)
        private set
    var multiSelectMode by mutableStateOf(false)
        private set
    val selected = mutableStateListOf<ShareFile>()
    /** The file whose action sheet is open. */
    var actionTarget by mutableStateOf<ShareFile?>(null)
        private set
    /** The text of the last share (link and code), or why it failed; null while it is created. */
    var shareResult by mutableStateOf<Result<String>?>(null)
        private set
    private var moving = emptyList<ShareFile>()
    /** The folders opened in the move-folder picker, and the folders it lists (null while loading). */
    val movePath = mutableStateListOf<ShareFile>()
    var moveFolders by mutableStateOf<List<ShareFile>?>(null)
        private set

    fun loadRoot() {
        path.clear()
        load(true)
    }

    fun openFolder(file: ShareFile) {
        path.add(file)
        load(true)
    }

    /** Goes up one folder; false at the root. */
    fun back(): Boolean {
        if (path.isEmpty()) return false
        path.removeAt(path.lastIndex)
        load(true)
        return true
    }

    fun refresh() = load(false)

    private fun load(reset: Boolean) {
        exitMultiSelect()
        loadJob?.cancel()
        if (reset) _state.value = loading else refreshing = true
        val dir = path.lastOrNull()?.fid ?: drive.root
        val names = path.map { it.fileName }
        loadJob = viewModelScope.launch {
            _state.value = try {
                drive.list(dir).also { files = it }.let { loaded(it, names, dir) }
            } catch (e: IOException) {
                error(e.message ?: "加载失败")
            }
            refreshing = false
        }
    }

    fun enterMultiSelect(file: ShareFile) {
        multiSelectMode = true
        selected.clear()
        selected.add(file)
    }

    fun toggleSelect(file: ShareFile) {
        if (!selected.remove(file)) selected.add(file)
    }

    /** Selects every file of the folder, or none when all are selected. */
    fun selectAll() {
        val all = selected.size == files.size
        selected.clear()
        if (!all) selected.addAll(files)
    }

    fun exitMultiSelect() {
        multiSelectMode = false
        selected.clear()
    }

    fun openActions(file: ShareFile) {
        actionTarget = file
    }

    fun closeActions() {
        actionTarget = null
    }

    private fun launch(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (e: IOException) {
            SnackbarController.show(e.message ?: "操作失败")
        }
    }

    /** Runs a change of the drive, then lists the folder again. */
    private fun change(block: suspend () -> Unit) = launch {
        block()
        load(false)
    }

    /** Queues [files] (folders with their contents); stops at the first task the download gate refuses. */
    fun download(files: List<ShareFile>) = launch {
        val items = drive.downloads(files)
        if (items.all { downloadManager.enqueue(it.url, it.fileName, it.headers) != null }) {
            SnackbarController.show("已添加 ${items.size} 个下载任务")
        }
    }

    fun share(files: List<ShareFile>) {
        shareResult = null
        viewModelScope.launch {
            shareResult = try {
                Result.success(drive.share(files.map { it.fid }, files.first().fileName))
            } catch (e: IOException) {
                Result.failure(e)
            }
        }
    }

    fun rename(file: ShareFile, name: String) = change { drive.rename(file.fid, name) }

    fun delete(files: List<ShareFile>) = change { drive.delete(files.map { it.fid }) }

    /** Opens the move-folder picker at the root for moving [files]. */
    fun startMove(files: List<ShareFile>) {
        moving = files
        movePath.clear()
        loadMoveFolders()
    }

    fun openMoveFolder(file: ShareFile) {
        movePath.add(file)
        loadMoveFolders()
    }

    fun moveUp() {
        movePath.removeAt(movePath.lastIndex)
        loadMoveFolders()
    }

    /** Moves the files into the folder the picker shows. */
    fun moveHere() {
        val to = movePath.lastOrNull()?.fid ?: drive.root
        val ids = moving.map { it.fid }
        change { drive.move(ids, to) }
    }

    private fun loadMoveFolders() {
        moveFolders = null
        val dir = movePath.lastOrNull()?.fid ?: drive.root
        launch { moveFolders = drive.list(dir).filter { it.isdir && it !in moving } }
    }
}
