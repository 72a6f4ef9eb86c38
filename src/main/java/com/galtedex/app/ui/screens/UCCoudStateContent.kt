/*
 * Builds the UC drive page by handing DrivePage the view model, its title, the file list only when
 * the state is Loaded and the message only when it is Error (null otherwise), and the two sheet
 * flags. Move-sheet rows are a lazy items block keyed by each file's fid. The page body is
 * pull-to-refresh content built from the same view model, list state and state.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.galtedex.app.data.network.model.ShareFile
import com.galtedex.app.ui.viewmodel.UCCloudUiState
import com.galtedex.app.ui.viewmodel.UCCoudViewModel

/** The UC browser's page for [state]; [showActionSheet] opens its batch sheet. */
@Composable
internal fun UCCoudStateContent(
    state: UCCloudUiState,
    onExit: () -> Unit,
    viewModel: UCCoudViewModel,
    listState: LazyListState,
    showActionSheet: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) = DrivePage(
    viewModel, "UC网盘", onExit, (state as? UCCloudUiState.Loaded)?.files, (state as? UCCloudUiState.Error)?.message,
    showActionSheet, showDeleteConfirm,
    moveRows = { f, _ ->
        items(f.size, UCMoveSheetKeyLookup({ it.fid }, f), UCMoveSheetContentTypeLookup(UCMoveSheetNoContentType, f)) {
            // Builds the row content from the whole list and the view model, then calls it with
            // this row's index.
            with(UCMoveSheetFileItem(f, viewModel)) { invoke(it) }
        }
    },
) { with(UCCoudPullToRefreshContent(viewModel, listState, state, showActionSheet)) { invoke() } }

/**
 * Draws files[index] as one drive row, so index must lie within files; animateItem lets the row
 * animate as the list changes.
 */
@Composable
internal fun LazyItemScope.UCCoudFileItem(
    files: List<ShareFile>,
    index: Int,
    viewModel: UCCoudViewModel,
    @Suppress("UNUSED_PARAMETER") showActionSheet: MutableState<Boolean>,
) = DriveFileRow(viewModel, files[index], Modifier.animateItem())
