package com.galtedex.app.ui.resolve

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.galtedex.app.data.network.model.ShareFile
import com.galtedex.app.ui.viewmodel.ResolveViewModel

internal class SelectAllButtonContent(
    private val viewModel: ResolveViewModel,
    private val files: List<ShareFile>,
) {
    // Label of the select-all toggle; shows "deselect all" once every file is selected.
    @Composable
    operator fun RowScope.invoke() {
        // Compares counts only, not which files are selected; with no files and an empty
        // selection, the deselect label shows.
        if (viewModel.selected.size == files.size) {
            Text("取消全选")
        } else {
            Text("全选")
        }
    }
}
