/*
 * Shows the loaded cloud file list as a full-size lazy column inside a box. When there are no
 * files it shows one placeholder row; otherwise it shows one row per file, drawn by
 * XunleiCloudItemContent. The view model, list state, UI state and action-sheet flag all come from
 * the caller. The view model's multi-select flag decides the bottom padding.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galtedex.app.R
import com.galtedex.app.ui.viewmodel.XunleiCloudUiState
import com.galtedex.app.ui.viewmodel.XunleiCloudViewModel

internal class XunleiCloudListContent(
    private val viewModel: XunleiCloudViewModel,
    private val listState: LazyListState,
    private val uiState: XunleiCloudUiState,
    private val showActionSheet: MutableState<Boolean>,
) {
    @Composable
    fun BoxScope.Content() {
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(
                start = 16.dp, top = 8.dp, end = 16.dp,
                bottom = if (viewModel.multiSelectMode) 96.dp else 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // The unchecked cast throws if uiState is not Loaded, so callers must compose this
            // only for the Loaded state.
            val loaded = uiState as XunleiCloudUiState.Loaded
            // With zero files, items() below adds nothing, so the placeholder is the only row.
            if (loaded.files.isEmpty()) {
                item {
                    EmptyFileList(
                        secondaryLine = stringResource(R.string.xunlei_cloud_empty),
                    )
                }
            }
            val files = loaded.files
            items(
                count = files.size,
                key = { files[it].fid },
                itemContent = XunleiCloudItemContent(files, viewModel, showActionSheet),
            )
        }
    }
}
