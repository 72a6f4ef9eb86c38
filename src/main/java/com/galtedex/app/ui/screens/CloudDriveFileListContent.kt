/*
 * Lists the files of a loaded cloud drive state in a lazy column, with one ShareFileRow per file
 * and a placeholder row when there are no files. What a row does depends on the view model's
 * multi-select mode. Outside that mode, a row offers more actions and a long press that starts
 * selecting. Inside it, a tap toggles the file's selection and those two callbacks are null.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtedex.app.ui.resolve.ShareFileRow
import com.galtedex.app.ui.viewmodel.QuarkCloudUiState
import com.galtedex.app.ui.viewmodel.QuarkCloudViewModel

internal class CloudDriveFileListContent(
    private val viewModel: QuarkCloudViewModel,
    private val listState: LazyListState,
    private val s: QuarkCloudUiState,
) {

    @Composable
    operator fun invoke(boxScope: BoxScope) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp, top = 8.dp, end = 16.dp,
                bottom = if (viewModel.multiSelectMode) 96.dp else 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The caller must pass a Loaded state, because any other state makes this cast throw.
            val loaded = s as QuarkCloudUiState.Loaded
            if (loaded.files.isEmpty()) {
                item {
                    Column(
                        modifier = Modifier
                            .fillParentMaxWidth()
                            .padding(top = 60.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text("暂无文件", color = IosColors.TextSecondary, fontSize = 15.sp)
                    }
                }
            }
            // Rows are keyed by fid, so each row and its animateItem placement follow the same
            // file when the list changes. A fid that appears twice makes the lazy list throw, so
            // every fid must be unique.
            items(loaded.files, key = { it.fid }) { file ->
                val itemModifier = Modifier.animateItem()
                val onMore = if (!viewModel.multiSelectMode) ({ viewModel.openActions(file) }) else null
                val onLongClick = if (!viewModel.multiSelectMode) ({ viewModel.enterMultiSelect(file) }) else null
                // Tap toggles selection in multi-select mode, otherwise opens folders or shows file actions
                val onClick: () -> Unit = { if (viewModel.multiSelectMode) viewModel.toggleSelect(file) else if (file.isdir) viewModel.openFolder(file) else viewModel.openActions(file) }
                // The selected flag comes from contains on the file object, so it relies on the
                // file type's equality.
                ShareFileRow(file, onClick, null, null, onMore, onLongClick, viewModel.selected.contains(file), viewModel.multiSelectMode, itemModifier)
            }
        }
    }
}
