/*
 * Chooses the select-all button text by comparing the selected count with the Loaded state's file
 * count. The state must be Loaded, or the cast throws.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galtedex.app.ui.viewmodel.QuarkCloudUiState
import com.galtedex.app.ui.viewmodel.QuarkCloudViewModel

internal class CloudDriveSelectAllLabel(
    private val viewModel: QuarkCloudViewModel,
    private val state: QuarkCloudUiState,
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Equal counts, such as 3 of 3 or 0 of 0 in an empty folder, show 取消全选.
        Text(if (viewModel.selected.size == (state as QuarkCloudUiState.Loaded).files.size) "取消全选" else "全选")
    }
}
