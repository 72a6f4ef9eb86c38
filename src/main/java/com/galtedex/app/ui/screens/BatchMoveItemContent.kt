/*
 * Renders one row of a lazy file list during a batch move, binding each row to its file by index.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.galtedex.app.data.network.model.ShareFile
import com.galtedex.app.ui.resolve.ShareFileRow
import com.galtedex.app.ui.viewmodel.QuarkCloudViewModel

internal class BatchMoveItemContent(
    private val items: List<ShareFile>,
    private val viewModel: QuarkCloudViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // The file is read once and captured, so a tap hands that exact entry to openMoveFolder on
        // the view model.
        ShareFileRow(file = file, onClick = { viewModel.openMoveFolder(file) })
    }
}
