package com.galtedex.app.ui.screens

import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galtedex.app.data.db.DownloadTaskEntity
import com.galtedex.app.data.download.DownloadStats
import com.galtedex.app.ui.viewmodel.DownloadViewModel

/** The download tab: the tasks of each folder in a group, the others one card each; bulk actions on top. */
@Composable
fun DownloadScreen(viewModel: DownloadViewModel) {
    val tasks by viewModel.tasks.collectAsState()
    val statsState = viewModel.stats.collectAsState()
    val pendingDelete = remember { mutableStateOf<DownloadTaskEntity?>(null) }
    var removeAll by remember { mutableStateOf(false) }
    val (inFolders, root) = tasks.partition { '/' in it.fileName }
    Column {
        Row {
            TextButton(viewModel::pauseAll) { Text("全部暂停") }
            TextButton(viewModel::resumeAll) { Text("全部继续") }
            TextButton({ removeAll = true }, enabled = tasks.isNotEmpty()) { Text("全部删除") }
        }
        if (tasks.isEmpty()) Text("暂无下载任务", Modifier.padding(24.dp))
        LazyColumn {
            inFolders.groupBy { it.fileName.substringBeforeLast('/') }.forEach { (folder, list) ->
                item(key = "folder:$folder") { FolderGroupContent(folder, list, viewModel, statsState, pendingDelete)(this) }
            }
            items(root.size, ItemKeyAdapter({ it.id }, root), ItemContentTypeAdapter(NullContentType, root)) {
                ItemContent(root, viewModel, statsState, pendingDelete)(this, it)
            }
        }
    }
    pendingDelete.value?.let { task ->
        DeleteDialog(task.fileName.substringAfterLast('/'), { pendingDelete.value = null }) { viewModel.remove(task.id, it) }
    }
    if (removeAll) DeleteDialog("全部 ${tasks.size} 个任务", { removeAll = false }, viewModel::removeAll)
}

/** Asks before removing [what], and whether its downloaded files go too. */
@Composable
private fun DeleteDialog(what: String, onDismiss: () -> Unit, onConfirm: (deleteLocal: Boolean) -> Unit) {
    var deleteLocal by remember { mutableStateOf(false) }
    AlertDialog(onDismiss, { TextButton({ onDismiss(); onConfirm(deleteLocal) }) { Text("删除") } }, dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text("删除任务") },
        text = {
            Column {
                Text("确定删除 $what？")
                Row(Modifier.clickable { deleteLocal = !deleteLocal }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(deleteLocal, null)
                    Text("同时删除本地文件")
                }
            }
        },
    )
}

private fun fraction(downloaded: Long, total: Long) = if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else 0f

private val cardModifier = Modifier.fillMaxWidth().padding(12.dp, 4.dp)

@Composable
internal fun FolderDownloadGroup(
    folder: String,
    tasks: List<DownloadTaskEntity>,
    stats: Map<Long, DownloadStats>,
    onPause: (Long) -> Unit,
    onResume: (Long) -> Unit,
    onDelete: (DownloadTaskEntity) -> Unit,
) {
    val done = tasks.count { it.status == 3 }
    Row(cardModifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Folder, null)
        Text("$folder（$done/${tasks.size}）", Modifier.weight(1f).padding(8.dp, 0.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        ProgressLabel(done == tasks.size, fraction(tasks.sumOf { it.downloaded }, tasks.sumOf { it.total }))()
    }
    tasks.forEach { DownloadTaskCard(it, stats[it.id], { onPause(it.id) }, { onResume(it.id) }, { onDelete(it) }) }
}

/** One task: name, progress, state with speed and time left, and its actions. */
@Composable
internal fun DownloadTaskCard(entity: DownloadTaskEntity, stats: DownloadStats?, onPause: () -> Unit, onResume: () -> Unit, onDelete: () -> Unit) {
    val context = LocalContext.current
    fun size(bytes: Long) = Formatter.formatFileSize(context, bytes)
    val f = fraction(entity.downloaded, entity.total)
    val progress = size(entity.downloaded) + if (entity.total > 0) "/" + size(entity.total) else ""
    val state = when (entity.status) {
        0 -> "等待中"
        1 -> "下载中 $progress" + (stats?.let { " · ${size(it.speed)}/s" + if (it.eta >= 0) " · 剩余 ${it.eta / 1000} 秒" else "" } ?: "")
        2 -> "已暂停 $progress"
        3 -> size(entity.total)
        else -> "失败：${entity.error.orEmpty()}"
    }
    Card(cardModifier) {
        Column(Modifier.padding(12.dp, 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(entity.fileName.substringAfterLast('/'), Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                ProgressLabel(entity.status == 3, f)()
            }
            LinearProgressIndicator({ f }, Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(state, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                when (entity.status) {
                    0, 1 -> IconButton(onPause) { Icon(Icons.Default.Pause, "暂停") }
                    2, 4 -> IconButton(onResume) { Icon(Icons.Default.PlayArrow, "继续") }
                }
                IconButton(onDelete) { Icon(Icons.Default.Delete, "删除") }
            }
        }
    }
}
