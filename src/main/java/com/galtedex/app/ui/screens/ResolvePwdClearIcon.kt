/*
 * Trailing clear button for the extraction-code field: it draws nothing while the code is empty,
 * and otherwise calls onClearPwd on tap.
 */
package com.galtedex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ResolvePwdClearIcon(private val pwd: String, private val onClearPwd: () -> Unit) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // 仅在已输入提取码时显示清除按钮
        if (pwd.isNotEmpty()) {
            // The button keeps no state of its own, so clearing depends on the caller resetting
            // pwd.
            IconButton(onClick = onClearPwd) {
                Icon(Icons.Default.Clear, contentDescription = null)
            }
        }
    }
}
