/*
 * Builds the Xunlei drive page through DrivePage: the file list comes only from a Loaded state and
 * the message only from an Error state, next to the sheet flags, move-sheet rows keyed by fid and
 * a list body from XunleiCloudListContent. XunleiCloudItemContent returns a row lambda that draws
 * files[index] with DriveFileRow. EmptyFileList is a centred two-line placeholder whose second
 * line the caller supplies.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtedex.app.data.network.model.ShareFile
import com.galtedex.app.ui.viewmodel.XunleiCloudUiState
import com.galtedex.app.ui.viewmodel.XunleiCloudViewModel

/** The Xunlei browser's page for [uiState]; [showActionSheet] opens its batch sheet. */
@Composable
internal fun XunleiCloudStateContent(
    onExit: () -> Unit,
    viewModel: XunleiCloudViewModel,
    listState: LazyListState,
    uiState: XunleiCloudUiState,
    showActionSheet: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) = DrivePage(
    viewModel, "迅雷云盘", onExit, (uiState as? XunleiCloudUiState.Loaded)?.files, (uiState as? XunleiCloudUiState.Error)?.message,
    showActionSheet, showDeleteConfirm,
    moveRows = { f, _ ->
        items(f.size, XunleiMoveSheetItemKey({ it.fid }, f), XunleiMoveSheetItemContentType(XunleiMoveSheetNullContentType, f)) {
            // Each move-sheet row builds XunleiMoveSheetItemContent from the whole list and calls
            // its Content with the row index.
            with(XunleiMoveSheetItemContent(f, viewModel)) { Content(it) }
        }
    },
) { with(XunleiCloudListContent(viewModel, listState, uiState, showActionSheet)) { Content() } }

/**
 * Returns the row content instead of drawing it, so the caller can run it inside a lazy item
 * scope; each index it receives must be within files.
 */
internal fun XunleiCloudItemContent(
    files: List<ShareFile>,
    viewModel: XunleiCloudViewModel,
    @Suppress("UNUSED_PARAMETER") showActionSheet: MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { DriveFileRow(viewModel, files[it], Modifier.animateItem()) }

@Composable
internal fun EmptyFileList(secondaryLine: String) {
    // Fills the width and starts 60dp below the top, with both lines centred and 6dp apart.
    Column(
        Modifier.fillMaxWidth().padding(top = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The first line is fixed text; only the second line changes between callers.
        Text("暂无文件", color = IosColors.TextSecondary, fontSize = 15.sp)
        Text(secondaryLine, color = IosColors.TextSecondary, fontSize = 13.sp)
    }
}
