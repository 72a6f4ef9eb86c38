package com.galtedex.app.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.galtedex.app.ui.viewmodel.QuarkCloudUiState
import com.galtedex.app.ui.viewmodel.QuarkCloudViewModel

/** The Quark browser's page for one state, as the content of CloudDriveBody's AnimatedContent. */
internal fun CloudDriveStateContent(
    onExit: () -> Unit,
    viewModel: QuarkCloudViewModel,
    listState: LazyListState,
    showDeleteConfirmDelegate: MutableState<Boolean>,
): @Composable AnimatedContentScope.(QuarkCloudUiState) -> Unit = { s ->
    DrivePage(
        viewModel, "夸克网盘", onExit, (s as? QuarkCloudUiState.Loaded)?.files, (s as? QuarkCloudUiState.Error)?.message,
        remember { mutableStateOf(false) }, showDeleteConfirmDelegate,
        moveRows = { f, batch ->
            if (batch) items(f.size, BatchMoveKey({ it.fid }, f), BatchMoveContentType(BatchMoveNoContentType, f)) { BatchMoveItemContent(f, viewModel)(this, it) }
            else items(f.size, MoveKey({ it.fid }, f), MoveContentType(MoveNoContentType, f)) { MoveItemContent(f, viewModel)(this, it) }
        },
        selectAllLabel = { CloudDriveSelectAllLabel(viewModel, s)(this) },
    ) { CloudDriveFileListContent(viewModel, listState, s)(this) }
}
