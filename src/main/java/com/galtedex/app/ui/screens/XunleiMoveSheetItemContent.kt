/*
 * Draws one row of the move-folder sheet. It looks up the file at the given index and shows it as
 * a ShareFileRow; tapping the row calls openMoveFolder on the view model with that file.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galtedex.app.data.network.model.ShareFile
import com.galtedex.app.ui.resolve.ShareFileRow
import com.galtedex.app.ui.viewmodel.XunleiCloudViewModel

internal class XunleiMoveSheetItemContent(
    private val items: List<ShareFile>,
    private val viewModel: XunleiCloudViewModel,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val file = items[index]
        // Keyed on viewModel and file, so the row keeps the same click lambda until either one
        // changes.
        val openMoveFolderLambda = remember(viewModel, file) { { viewModel.openMoveFolder(file) } }
        ShareFileRow(
            file = file,
            onClick = openMoveFolderLambda,
        )
    }
}
