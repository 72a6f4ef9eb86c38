/*
 * Defines the UC drive browser's three screen states and binds the shared drive browser to UC
 * through CookieDriveFiles over UCApi. The browser sets Loading while a folder loads, Error with
 * the failure message, and Loaded with the listing.
 */
package com.galtedex.app.ui.viewmodel

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galtedex.app.data.download.DownloadManager
import com.galtedex.app.data.network.UCApi
import com.galtedex.app.data.network.model.ShareFile

sealed interface UCCloudUiState {
    /**
     * pathNames are the opened folders' names from the root down; dirFid is "0" at the top folder.
     */
    data class Loaded(val files: List<ShareFile>, val pathNames: List<String>, val dirFid: String) : UCCloudUiState
    data class Error(val message: String) : UCCloudUiState
    data object Loading : UCCloudUiState
}

/** Browses the user's own UC drive. */
class UCCoudViewModel(ucApi: UCApi, cookieProvider: suspend () -> String?, downloadManager: DownloadManager) :
    CloudDriveViewModel<UCCloudUiState>(
        CookieDriveFiles(ucApi, cookieProvider), downloadManager, UCCloudUiState.Loading, UCCloudUiState::Error, UCCloudUiState::Loaded,
    ) {
    /**
     * Lets a ViewModelProvider build the browser from the API, cookie provider and download
     * manager.
     */
    class Factory(ucApi: UCApi, cookieProvider: suspend () -> String?, downloadManager: DownloadManager) :
        ViewModelProvider.Factory by viewModelFactory({ initializer { UCCoudViewModel(ucApi, cookieProvider, downloadManager) } })
}
