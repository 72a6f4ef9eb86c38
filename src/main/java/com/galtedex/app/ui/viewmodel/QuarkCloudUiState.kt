/*
 * UI states: loading, an error message, or a loaded listing with path names and directory id.
 */
package com.galtedex.app.ui.viewmodel

import com.galtedex.app.data.network.model.ShareFile

sealed interface QuarkCloudUiState {
    data class Loaded(val files: List<ShareFile>, val pathNames: List<String>, val dirFid: String) : QuarkCloudUiState
    data class Error(val message: String) : QuarkCloudUiState
    data object Loading : QuarkCloudUiState
}
