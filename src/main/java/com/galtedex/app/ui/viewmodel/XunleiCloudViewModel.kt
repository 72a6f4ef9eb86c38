/*
 * Adapts the Xunlei API to the shared cloud-drive view model. XunleiDriveFiles forwards each drive
 * operation to XunleiApi with one XunleiAuth built from the three providers. XunleiCloudViewModel
 * hands that adapter, the download manager and the state constructors to CloudDriveViewModel.
 * Those constructors are Loading, an Error made from a message, and a Loaded made from files, path
 * names and a directory id. Factory lets the lifecycle library build the view model from the same
 * arguments.
 */
package com.galtedex.app.ui.viewmodel

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galtedex.app.data.download.DownloadManager
import com.galtedex.app.data.network.XunleiApi
import com.galtedex.app.data.network.XunleiAuth
import com.galtedex.app.data.network.model.ShareFile

sealed interface XunleiCloudUiState {
    data class Loaded(val files: List<ShareFile>, val pathNames: List<String>, val dirFid: String) : XunleiCloudUiState
    data class Error(val message: String) : XunleiCloudUiState
    data object Loading : XunleiCloudUiState
}

/** Xunlei's drive; tokens renewed after a 401 through the API's refreshTokenProvider. */
private class XunleiDriveFiles(private val api: XunleiApi, private val auth: XunleiAuth) : DriveFiles {
    override val root = ""
    override suspend fun list(dir: String) = api.list(auth, dir)
    override suspend fun move(ids: List<String>, to: String) = api.move(auth, ids, to)
    override suspend fun rename(id: String, name: String) = api.rename(auth, id, name)
    override suspend fun delete(ids: List<String>) = api.delete(auth, ids)
    override suspend fun share(ids: List<String>, title: String) = api.share(auth, ids, title)
    override suspend fun downloads(files: List<ShareFile>) = api.downloads(auth, files)
}

/** Browses the user's own Xunlei drive, with the credentials read from the providers at each call. */
class XunleiCloudViewModel(
    xunleiApi: XunleiApi,
    tokenProvider: suspend () -> String?,
    deviceIdProvider: suspend () -> String?,
    captchaTokenProvider: suspend () -> String?,
    downloadManager: DownloadManager,
) : CloudDriveViewModel<XunleiCloudUiState>(
    XunleiDriveFiles(xunleiApi, XunleiAuth(tokenProvider, deviceIdProvider, captchaTokenProvider)), downloadManager,
    XunleiCloudUiState.Loading, XunleiCloudUiState::Error, XunleiCloudUiState::Loaded,
) {
    /**
     * Delegates to viewModelFactory with a single initializer, so each create call yields a new
     * XunleiCloudViewModel over the API, providers and download manager given here.
     * CloudScreenTest passes it to viewModel(), which keeps one instance per owner.
     */
    class Factory(
        xunleiApi: XunleiApi,
        tokenProvider: suspend () -> String?,
        deviceIdProvider: suspend () -> String?,
        captchaTokenProvider: suspend () -> String?,
        downloadManager: DownloadManager,
    ) : ViewModelProvider.Factory by viewModelFactory({
        initializer { XunleiCloudViewModel(xunleiApi, tokenProvider, deviceIdProvider, captchaTokenProvider, downloadManager) }
    })
}
