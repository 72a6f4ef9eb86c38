/*
 * Draws one file-list entry as a clickable Surface. The leading icon and its tint tell folders
 * from files. The middle column shows the name and, for files only, a formatted size. The trailing
 * slot shows at most one control, chosen by priority: an explicit checkbox, a read-only selection
 * box in multi-select mode, or a menu button. Its optional parameters let several screens share
 * this row.
 */
package com.galtedex.app.ui.resolve

import android.text.format.Formatter
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galtedex.app.data.network.model.ShareFile

/**
 * One file or folder row. [checked] shows a checkbox (null: none) that reports to [onCheckedChange];
 * in [multiSelectMode] the row shows whether it is [selected]; [onMore] adds a menu button and
 * [onLongClick] a long-press action.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ShareFileRow(
    file: ShareFile,
    onClick: () -> Unit,
    checked: Boolean? = null,
    onCheckedChange: ((Boolean) -> Unit)? = null,
    onMore: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    selected: Boolean = false,
    multiSelectMode: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // With onLongClick null, there is no long-press action. selected tints the background even
    // outside multi-select mode.
    Surface(
        modifier = modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, with no content description; the name text carries the
            // meaning.
            Icon(
                if (file.isdir) Icons.Filled.Folder else Icons.AutoMirrored.Filled.InsertDriveFile,
                contentDescription = null,
                tint = if (file.isdir) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(28.dp),
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) pushes the trailing control to the row's end, and the name is cut to one
            // ellipsized line.
            Column(Modifier.weight(1f)) {
                Text(file.fileName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                // Folders show no size. Files format theirs with the platform's size formatter,
                // using the composition's context.
                if (!file.isdir) Text(
                    Formatter.formatFileSize(LocalContext.current, file.size),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            when {
                // An explicit checked value wins over multiSelectMode and onMore. A null
                // onCheckedChange leaves the box non-interactive.
                checked != null -> Checkbox(checked, onCheckedChange)
                // A box with no change handler only shows selected, so taps fall through to the
                // row's onClick.
                multiSelectMode -> Checkbox(selected, null)
                // The menu button appears only when neither checkbox case applies.
                onMore != null -> IconButton(onClick = onMore) { Icon(Icons.Filled.MoreVert, contentDescription = "更多") }
            }
        }
    }
}
