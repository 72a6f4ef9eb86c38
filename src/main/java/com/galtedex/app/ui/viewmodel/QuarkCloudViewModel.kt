/*
 * Binds the shared drive browser to Quark: drive operations go through CookieDriveFiles over
 * QuarkApi, which reads the cookie at each call, and the Quark UI states serve as loading, error
 * and loaded. The Factory lets a ViewModelProvider build it from these three dependencies.
 */
package com.galtedex.app.ui.viewmodel

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galtedex.app.data.download.DownloadManager
import com.galtedex.app.data.network.QuarkApi

/** Browses the user's own Quark drive. */
class QuarkCloudViewModel(api: QuarkApi, cookieProvider: suspend () -> String?, downloadManager: DownloadManager) :
    CloudDriveViewModel<QuarkCloudUiState>(
        CookieDriveFiles(api, cookieProvider), downloadManager, QuarkCloudUiState.Loading, QuarkCloudUiState::Error, QuarkCloudUiState::Loaded,
    ) {
    class Factory(api: QuarkApi, cookieProvider: suspend () -> String?, downloadManager: DownloadManager) :
        ViewModelProvider.Factory by viewModelFactory({ initializer { QuarkCloudViewModel(api, cookieProvider, downloadManager) } })
}
