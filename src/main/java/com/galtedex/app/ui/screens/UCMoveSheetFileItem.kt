/*
 * Draws one row of the move sheet's lazy list: the index picks a file from the captured list,
 * ShareFileRow renders it, and a tap passes that file to the view model's openMoveFolder.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galtedex.app.data.network.model.ShareFile
import com.galtedex.app.ui.resolve.ShareFileRow
import com.galtedex.app.ui.viewmodel.UCCoudViewModel

@Suppress("FunctionName")
class UCMoveSheetFileItem(
    val items: List<ShareFile>,
    private val viewModel: UCCoudViewModel
) {

    /**
     * Row for one folder in the move sheet; tapping it opens that folder.
     */
    @Composable
    fun LazyItemScope.invoke(
        index: Int,
    ) {
        // The index must be within items; an out-of-range index throws.
        val file = items[index]
        ShareFileRow(file = file,
            onClick = {
                viewModel.openMoveFolder(file)
            })
    }
}
