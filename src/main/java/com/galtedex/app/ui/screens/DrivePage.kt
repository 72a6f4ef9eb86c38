@file:OptIn(ExperimentalMaterial3Api::class)

package com.galtedex.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galtedex.app.data.network.model.ShareFile
import com.galtedex.app.ui.SnackbarController
import com.galtedex.app.ui.resolve.ShareFileRow
import com.galtedex.app.ui.theme.techBackground
import com.galtedex.app.ui.viewmodel.CloudDriveViewModel

/** The rows of the move-folder picker for the listed folders; the flag tells a batch move. */
internal typealias MoveRows = LazyListScope.(folders: List<ShareFile>, batch: Boolean) -> Unit

/**
 * One state of a drive browser: the bar (back, folder name, refresh), the [list] of [files] (null while
 * loading) or the [error], the multi-select bar, and the action, batch and delete-confirm dialogs.
 */
@Composable
internal fun DrivePage(
    vm: CloudDriveViewModel<*>,
    title: String,
    onExit: () -> Unit,
    files: List<ShareFile>?,
    error: String?,
    showBatchSheet: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
    moveRows: MoveRows,
    selectAllLabel: @Composable RowScope.() -> Unit = { Text(if (vm.selected.size == files?.size) "取消全选" else "全选") },
    list: @Composable BoxScope.() -> Unit,
) {
    val back = { if (vm.multiSelectMode) vm.exitMultiSelect() else if (!vm.back()) onExit() }
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize().background(techBackground)) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Text(
                vm.path.lastOrNull()?.fileName ?: title, Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            IconButton(onClick = vm::refresh) { Icon(Icons.Filled.Refresh, "刷新") }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                error != null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error, color = IosColors.TextSecondary)
                    TextButton(onClick = vm::refresh) { Text("重试") }
                }
                files == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                else -> {
                    PullToRefreshBox(vm.refreshing, vm::refresh, Modifier.fillMaxSize(), content = list)
                    if (vm.multiSelectMode) Surface(Modifier.align(Alignment.BottomCenter).padding(16.dp), shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
                        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = vm::selectAll, content = selectAllLabel)
                            Text("已选 ${vm.selected.size} 项", Modifier.weight(1f))
                            TextButton(onClick = { showBatchSheet.value = true }, enabled = vm.selected.isNotEmpty()) { Text("批量操作") }
                            TextButton(onClick = vm::exitMultiSelect) { Text("取消") }
                        }
                    }
                }
            }
        }
    }
    val target = vm.actionTarget
    if (target != null && !showDeleteConfirm.value) ActionSheet(vm, target, moveRows, showDeleteConfirm)
    if (showBatchSheet.value) BatchSheet(vm, moveRows, showBatchSheet, showDeleteConfirm)
    if (showDeleteConfirm.value) {
        val doomed = target?.let(::listOf) ?: vm.selected.toList()
        val close = { showDeleteConfirm.value = false; vm.closeActions() }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("删除文件") },
            text = { Text("确定删除${doomed.singleOrNull()?.let { "「${it.fileName}」" } ?: "选中的 ${doomed.size} 项"}？") },
            confirmButton = { TextButton(onClick = { vm.delete(doomed); close() }) { Text("确定") } },
            dismissButton = { TextButton(onClick = close) { Text("取消") } },
        )
    }
}

/** A file row of a drive browser: tap opens a folder or the file's actions (toggles it in multi-select), long press starts multi-select. */
@Composable
internal fun DriveFileRow(vm: CloudDriveViewModel<*>, file: ShareFile, modifier: Modifier) {
    val multi = vm.multiSelectMode
    ShareFileRow(
        file, { if (multi) vm.toggleSelect(file) else if (file.isdir) vm.openFolder(file) else vm.openActions(file) },
        onMore = if (multi) null else ({ vm.openActions(file) }),
        onLongClick = if (multi) null else ({ vm.enterMultiSelect(file) }),
        selected = file in vm.selected, multiSelectMode = multi, modifier = modifier,
    )
}

@Composable
private fun SheetItem(text: String, onClick: () -> Unit) =
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text, Modifier.fillMaxWidth()) }

@Composable
private fun DriveSheet(onDismiss: () -> Unit, title: String, content: @Composable ColumnScope.() -> Unit) =
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            content()
        }
    }

@Composable
private fun ActionSheet(vm: CloudDriveViewModel<*>, file: ShareFile, moveRows: MoveRows, showDeleteConfirm: MutableState<Boolean>) {
    var step by remember { mutableStateOf(ActionStep.MENU) }
    DriveSheet(vm::closeActions, file.fileName) {
        when (step) {
            ActionStep.MOVE -> MoveStep(vm, false, moveRows, vm::closeActions)
            ActionStep.SHARE -> ShareStep(vm, vm::closeActions)
            ActionStep.RENAME -> {
                var name by remember { mutableStateOf(file.fileName) }
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("新名称") }, singleLine = true)
                Button(
                    onClick = { vm.rename(file, name.trim()); vm.closeActions() },
                    enabled = name.isNotBlank() && name != file.fileName,
                ) { Text("确定") }
            }
            else -> {
                SheetItem("下载") { vm.download(listOf(file)); vm.closeActions() }
                SheetItem("移动") { vm.startMove(listOf(file)); step = ActionStep.MOVE }
                SheetItem("分享") { vm.share(listOf(file)); step = ActionStep.SHARE }
                SheetItem("重命名") { step = ActionStep.RENAME }
                SheetItem("删除") { showDeleteConfirm.value = true }
            }
        }
    }
}

@Composable
private fun BatchSheet(vm: CloudDriveViewModel<*>, moveRows: MoveRows, show: MutableState<Boolean>, showDeleteConfirm: MutableState<Boolean>) {
    var step by remember { mutableStateOf(BatchStep.MENU) }
    val close = { show.value = false }
    DriveSheet(close, "已选 ${vm.selected.size} 项") {
        when (step) {
            BatchStep.MOVE -> MoveStep(vm, true, moveRows, close)
            BatchStep.SHARE -> ShareStep(vm, close)
            else -> {
                SheetItem("分享") { vm.share(vm.selected.toList()); step = BatchStep.SHARE }
                SheetItem("移动") { vm.startMove(vm.selected.toList()); step = BatchStep.MOVE }
                SheetItem("删除") { close(); showDeleteConfirm.value = true }
            }
        }
    }
}

@Composable
private fun MoveStep(vm: CloudDriveViewModel<*>, batch: Boolean, moveRows: MoveRows, onDone: () -> Unit) {
    val folders = vm.moveFolders
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("移动到：" + vm.movePath.joinToString("/") { it.fileName }.ifEmpty { "根目录" }, Modifier.weight(1f))
        TextButton(onClick = vm::moveUp, enabled = vm.movePath.isNotEmpty()) { Text("上一级") }
    }
    if (folders == null) CircularProgressIndicator()
    else LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { moveRows(folders, batch) }
    Button(onClick = { vm.moveHere(); onDone() }, enabled = folders != null) { Text("移动到此处") }
}

@Composable
private fun ShareStep(vm: CloudDriveViewModel<*>, onDone: () -> Unit) {
    val result = vm.shareResult
    val clipboard = LocalClipboardManager.current
    when {
        result == null -> Text("正在创建分享链接…")
        result.isFailure -> Text(result.exceptionOrNull()?.message ?: "分享失败")
        else -> {
            val link = result.getOrThrow()
            SelectionContainer { Text(link) }
            Button(onClick = {
                clipboard.setText(AnnotatedString(link))
                SnackbarController.show("链接已复制")
                onDone()
            }) { Text("复制链接") }
        }
    }
}
