/*
 * Resolves a pasted share link and lets the user browse, select, download or save its files.
 * resolve parses the text, opens the share through the Xunlei repository or the Quark/UC one
 * chosen by platform, and lists its root. Each opened folder pushes the current Detail onto
 * history, so going back needs no reload. load swaps the screen to Loading and then to the result,
 * while work keeps the screen and guards with busy; failures end as an Error state or a snackbar.
 */
package com.galtedex.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galtedex.app.data.download.DownloadManager
import com.galtedex.app.data.network.SharePlatform
import com.galtedex.app.data.network.model.ShareFile
import com.galtedex.app.data.network.model.ShareSession
import com.galtedex.app.data.network.parseShare
import com.galtedex.app.data.repository.QuarkAccountRepository
import com.galtedex.app.data.repository.QuarkResolveRepository
import com.galtedex.app.data.repository.UCAccountRepository
import com.galtedex.app.data.repository.UCResolveRepository
import com.galtedex.app.data.repository.XunleiAccountRepository
import com.galtedex.app.data.repository.XunleiResolveRepository
import com.galtedex.app.ui.SnackbarController
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Error appears only when a load fails with no saved listing to return to.
 */
sealed interface ResolveUiState {
    data object Input : ResolveUiState
    data object Loading : ResolveUiState
    data class Error(val message: String) : ResolveUiState

    /** The [files] of the folder at the end of [path] (empty: the share's top folder). */
    data class Detail(val session: ShareSession, val files: List<ShareFile>, val path: List<ShareFile> = emptyList()) : ResolveUiState
}

/** Resolves a pasted share link of any drive, browses it, and downloads or saves the selection. */
class ResolveViewModel(
    private val quarkAccounts: QuarkAccountRepository,
    private val quark: QuarkResolveRepository,
    private val ucAccounts: UCAccountRepository,
    private val uc: UCResolveRepository,
    xunleiAccounts: XunleiAccountRepository,
    private val xunlei: XunleiResolveRepository,
    private val downloadManager: DownloadManager,
) : ViewModel() {
    private val _uiState = MutableStateFlow<ResolveUiState>(ResolveUiState.Input)
    val uiState: StateFlow<ResolveUiState> = _uiState
    /**
     * Cleared by load, navigateBack and backToInput, and after a download or save succeeds.
     */
    val selected = mutableStateListOf<ShareFile>()
    var busy by mutableStateOf(false)
        private set
    /**
     * Set once at least one download was queued; stays true until consumeDownloadStarted.
     */
    var downloadStarted by mutableStateOf(false)
        private set

    /** The folders above the one shown, to go back to without a reload. */
    private val history = ArrayDeque<ResolveUiState.Detail>()

    /**
     * Null unless a listing is on screen, which makes openFolder and work do nothing during Input,
     * Loading or Error.
     */
    private val detail get() = _uiState.value as? ResolveUiState.Detail

    /**
     * Every platform other than Quark maps to UC; each caller handles Xunlei first.
     */
    private fun repo(p: SharePlatform) = if (p == SharePlatform.QUARK) quark else uc

    /**
     * A missing cookie throws an IOException whose message asks the user to sign in to that drive.
     */
    private suspend fun cookie(p: SharePlatform) = (if (p == SharePlatform.QUARK) quarkAccounts else ucAccounts).getFreshCookie()
        ?: throw IOException(if (p == SharePlatform.QUARK) "请先登录夸克网盘" else "请先登录UC网盘")

    private suspend fun list(s: ShareSession, dir: String) =
        if (s.share.platform == SharePlatform.XUNLEI) xunlei.list(s, dir) else repo(s.share.platform).list(s, dir)

    fun resolve(text: String, pwd: String) {
        // Unrecognised text sets Error at once and starts no coroutine; a non-blank password,
        // trimmed, replaces the parsed one.
        val parsed = parseShare(text) ?: return run { _uiState.value = ResolveUiState.Error("无法识别的分享链接") }
        val share = if (pwd.isBlank()) parsed else parsed.copy(pwd = pwd.trim())
        // History is cleared first, so a failed open shows Error instead of restoring an older
        // share's listing.
        history.clear()
        load {
            val s = if (share.platform == SharePlatform.XUNLEI) xunlei.open(share) else repo(share.platform).open(share)
            ResolveUiState.Detail(s, list(s, s.root))
        }
    }

    fun openFolder(file: ShareFile) {
        val d = detail ?: return
        // The shown listing is saved before loading; if the new folder fails, load pops it back.
        history.addLast(d)
        // Keeps the session and appends the folder to path, e.g. path [A] opening B gives [A, B].
        load { d.copy(files = list(d.session, file.fid), path = d.path + file) }
    }

    /** Up one folder; from the top folder back to the input. */
    fun navigateBack() {
        selected.clear()
        // Restores the saved listing as it was; from the top folder the history is empty and the
        // screen returns to Input.
        _uiState.value = history.removeLastOrNull() ?: ResolveUiState.Input
    }

    fun backToInput() {
        history.clear()
        selected.clear()
        _uiState.value = ResolveUiState.Input
    }

    private fun load(block: suspend () -> ResolveUiState.Detail) {
        selected.clear()
        _uiState.value = ResolveUiState.Loading
        viewModelScope.launch {
            _uiState.value = try {
                block()
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled scope is not shown as a failure.
                if (e is CancellationException) throw e
                // With no saved listing, as after resolve, the message becomes an Error state
                // instead of a snackbar.
                val message = e.message ?: "解析失败"
                // A folder that fails to open leaves the listing above it on screen.
                history.removeLastOrNull()?.also { SnackbarController.show(message) } ?: ResolveUiState.Error(message)
            }
        }
    }

    fun toggleSelect(file: ShareFile) {
        if (!selected.remove(file)) selected.add(file)
    }

    fun toggleSelectAll(files: List<ShareFile>) {
        // Compares counts only, e.g. 3 of 5 selected selects all 5, and 5 of 5 selects none.
        val all = selected.size == files.size
        selected.clear()
        if (!all) selected.addAll(files)
    }

    private fun work(block: suspend (ShareSession, List<ShareFile>) -> Unit) {
        val s = detail?.session ?: return
        // Nothing runs without a listing, while another action is busy, or with an empty
        // selection.
        if (busy || selected.isEmpty()) return
        busy = true
        // Copies the selection so toggles made during the action do not change what it works on.
        val files = selected.toList()
        viewModelScope.launch {
            try {
                block(s, files)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SnackbarController.show(e.message ?: "操作失败")
            } finally {
                // busy clears after success, failure or cancellation alike.
                busy = false
            }
        }
    }

    /** Adds a download task per selected file (folders with their files); stops at the first one the gate refuses. */
    fun downloadSelected() = work { s, files ->
        val p = s.share.platform
        // Quark and UC fetch their links with the user's cookie; the Xunlei repository takes none
        // here.
        val items = if (p == SharePlatform.XUNLEI) xunlei.downloads(s, files) else repo(p).downloads(s, files, cookie(p))
        var added = 0
        for (item in items) {
            // A null from enqueue ends the loop, e.g. 5 items with the third refused leaves added
            // at 2.
            downloadManager.enqueue(item.url, item.fileName, item.headers) ?: break
            added++
        }
        // Quark's temporary folder goes once none of its items was added.
        val left = items.drop(added)
        // Each item not queued gets a cleanup call with its URL and a freshly read cookie; in that
        // example 3 calls run.
        if (p == SharePlatform.QUARK && left.isNotEmpty()) cookie(p).let { c -> left.forEach { quark.cleanupTempDir(it.url, c) } }
        // The selection stays when nothing was queued, so the user can try again.
        if (added > 0) {
            selected.clear()
            downloadStarted = true
        }
    }

    /**
     * Resets the flag so a later batch can set it again.
     */
    fun consumeDownloadStarted() {
        downloadStarted = false
    }

    /** Saves the selection into the top folder of the user's own drive; [onSaved] then reloads that drive. */
    fun saveSelected(onSaved: () -> Unit) = work { s, files ->
        val p = s.share.platform
        // Quark and UC save into folder id "0", the same root id CookieDriveFiles uses; Xunlei's
        // save takes no folder id.
        if (p == SharePlatform.XUNLEI) xunlei.save(s, files) else repo(p).save(s, files, "0", cookie(p))
        selected.clear()
        SnackbarController.show("已保存到网盘")
        // Runs only after the save returns; a failure skips it and shows a snackbar through work.
        onSaved()
    }

    class Factory(
        quarkAccounts: QuarkAccountRepository, quark: QuarkResolveRepository,
        ucAccounts: UCAccountRepository, uc: UCResolveRepository,
        xunleiAccounts: XunleiAccountRepository, xunlei: XunleiResolveRepository,
        downloadManager: DownloadManager,
    ) : ViewModelProvider.Factory by viewModelFactory({
        /**
         * Lets a ViewModelProvider create the view model from its seven dependencies.
         */
        initializer { ResolveViewModel(quarkAccounts, quark, ucAccounts, uc, xunleiAccounts, xunlei, downloadManager) }
    })
}
