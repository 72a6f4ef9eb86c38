/*
 * Renders an UpdateInfo's release message as padded body text.
 */
package com.galtedex.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galtedex.app.softwarehub.UpdateInfo

/** The update's release notes on the forced update page. */
@Composable
fun ReleaseNotesContent(info: UpdateInfo) {
    // A blank message is replaced by a fixed label followed by latestVersion.
    Text(
        info.updateMessage.ifBlank { "新版本 ${info.latestVersion}" },
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}
