/*
 * Shows one opened share: a header row, a lazy list of its files and a bar of actions. Tapping a
 * folder calls openFolder; tapping a file or any checkbox calls toggleSelect, and the selection
 * lives in ResolveViewModel.selected. Saving calls saveSelected with a callback that reloads the
 * root of the drive matching the share's platform, and downloading calls downloadSelected. The
 * system back and the arrow call onNavigateBack, while the close button calls onBack.
 */
package com.galtedex.app.ui.resolve

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galtedex.app.data.network.SharePlatform
import com.galtedex.app.data.network.model.ShareFile
import com.galtedex.app.data.network.model.ShareSession
import com.galtedex.app.ui.viewmodel.QuarkCloudViewModel
import com.galtedex.app.ui.viewmodel.ResolveViewModel
import com.galtedex.app.ui.viewmodel.UCCoudViewModel
import com.galtedex.app.ui.viewmodel.XunleiCloudViewModel

/**
 * An opened share: its files, folders open on tap, files are selected for download or for saving
 * into the user's drive of the same service (whose browser then reloads).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareDetailScreen(
    session: ShareSession,
    files: List<ShareFile>,
    viewModel: ResolveViewModel,
    quarkCloudViewModel: QuarkCloudViewModel,
    xunleiCloudViewModel: XunleiCloudViewModel,
    ucCloudViewModel: UCCoudViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
    onBack: () -> Unit,
    onNavigateBack: () -> Unit,
) {
    // System back goes to onNavigateBack, like the arrow, not to onBack.
    BackHandler(onBack = onNavigateBack)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            // weight(1f) gives the title the leftover width, and the ellipsis keeps the buttons on
            // screen.
            Text(
                session.title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            // toggleSelectAll gets the whole current list. The label comes from
            // SelectAllButtonContent, given the same view model and files.
            TextButton(onClick = { viewModel.toggleSelectAll(files) }) { with(SelectAllButtonContent(viewModel, files)) { invoke() } }
            // Close calls onBack, which differs from the arrow's onNavigateBack.
            IconButton(onClick = onBack) { Icon(Icons.Filled.Close, contentDescription = "关闭") }
        }
        // weight(1f) lets the list fill the space between the header and the action bar.
        // nestedScroll feeds its scrolling to the top bar's scroll behavior.
        LazyColumn(
            Modifier.weight(1f).nestedScroll(scrollBehavior.nestedScrollConnection),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An empty folder gets one placeholder item instead of rows.
            if (files.isEmpty()) item { Text("文件夹为空", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Rows are keyed by fid, which must be unique within files. A folder tap opens it, but
            // its checkbox still toggles selection, so folders can be selected too.
            items(files, key = { it.fid }) { file ->
                ShareFileRow(
                    file = file,
                    onClick = { if (file.isdir) viewModel.openFolder(file) else viewModel.toggleSelect(file) },
                    checked = file in viewModel.selected,
                    onCheckedChange = { viewModel.toggleSelect(file) },
                )
            }
        }
        // One flag for both buttons: something is selected and no operation is running.
        val enabled = viewModel.selected.isNotEmpty() && !viewModel.busy
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(
                onClick = {
                    viewModel.saveSelected {
                        // The reload runs only if saveSelected calls back, and it refreshes only
                        // the drive of the share's own platform.
                        when (session.share.platform) {
                            SharePlatform.QUARK -> quarkCloudViewModel.loadRoot()
                            SharePlatform.UC -> ucCloudViewModel.loadRoot()
                            SharePlatform.XUNLEI -> xunleiCloudViewModel.loadRoot()
                        }
                    }
                },
                enabled = enabled,
                modifier = Modifier.weight(1f),
            ) { Text("保存到网盘") }
            // The download button's label shows the current selection count.
            Button(onClick = { viewModel.downloadSelected() }, enabled = enabled, modifier = Modifier.weight(1f)) {
                Text("下载（${viewModel.selected.size}）")
            }
        }
    }
}
