/*
 * Draws the loaded file list as a LazyColumn inside a Box, with row spacing and padding set here
 * and each row drawn by UCCoudFileItem. The inputs are captured at construction, and the
 * composable is a BoxScope extension, so it can only be called from inside a Box. The state is
 * cast to UCCloudUiState.Loaded, so this must only run while the screen is in that state; any
 * other state throws ClassCastException.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galtedex.app.ui.viewmodel.UCCloudUiState
import com.galtedex.app.ui.viewmodel.UCCoudViewModel

@Suppress("FunctionName")
internal class UCCoudPullToRefreshContent(
    private val viewModel: UCCoudViewModel,
    private val listState: LazyListState,
    private val state: UCCloudUiState,
    private val showActionSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun BoxScope.invoke(
    ) {
        val modifier = Modifier.fillMaxSize()
        // Extra bottom space keeps the last rows clear of the multi-select bar
        val contentPadding = PaddingValues(
            start = 16.dp,
            top = 8.dp,
            end = 16.dp,
            bottom = if (viewModel.multiSelectMode) 96.dp else 16.dp
        )
        val arrangement = Arrangement.spacedBy(8.dp)
        // Rows are keyed by fid, so each file's fid must be unique in the list, since LazyColumn
        // rejects duplicate keys; stable keys also keep scroll position and row state when files
        // are added or removed.
        LazyColumn(modifier = modifier,
            state = listState,
            contentPadding = contentPadding,
            verticalArrangement = arrangement,
            content = {
                val files = (state as UCCloudUiState.Loaded).files
                if (files.isEmpty()) item {
                    // Shown only when the list is empty; items with a count of zero then adds
                    // nothing, so this placeholder is the sole row.
                    Text(text = "暂无文件", modifier = Modifier.padding(vertical = 32.dp))
                }
                items(
                    count = files.size,
                    key = {
                        files[it].fid
                    },
                    itemContent = { index ->
                        UCCoudFileItem(
                            files,
                            index,
                            viewModel,
                            showActionSheet
                        )
                    }
                )
            })
    }
}
