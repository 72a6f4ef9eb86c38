/*
 * Renders the single-line share-link text field as a composable object. The caller owns the
 * TextFieldValue holder, the interaction source and the colours, and this class only wires them
 * into an OutlinedTextField. Each edit first stores the full value, which keeps the cursor and
 * selection, and then passes just the text upward. The field takes error styling from the resolve
 * state it was given.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.galtedex.app.ui.viewmodel.ResolveUiState

// 分享链接输入框，输入时同步更新本地 TextFieldValue 并回调纯文本
internal class ResolveLinkFieldContent(
    private val state: ResolveUiState,
    private val linkFieldValue: MutableState<TextFieldValue>,
    private val onLinkChange: (String) -> Unit,
    private val linkInteractionSource: MutableInteractionSource,
    private val fieldColors: TextFieldColors
) : @Composable () -> Unit {
    /**
     * Reads linkFieldValue.value during composition, so any write to the holder, from here or from
     * the caller, recomposes the field.
     */
    @Composable override fun invoke() {
            // The change lambda is remembered per holder and callback, so it is rebuilt only when
            // either instance changes. isError is true only for ResolveUiState.Error, and every
            // other state draws the normal outline.
            OutlinedTextField(
                value = linkFieldValue.value,
                onValueChange = remember(linkFieldValue, onLinkChange) {
                    { tfv: TextFieldValue ->
                        linkFieldValue.value = tfv
                        // Only the plain text leaves this class, so selection and IME composition
                        // live solely in linkFieldValue and are never rebuilt from the string.
                        onLinkChange(tfv.text)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                placeholder = { Text("粘贴分享链接") },
                leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
                isError = state is ResolveUiState.Error,
                singleLine = true,
                interactionSource = linkInteractionSource,
                shape = MaterialTheme.shapes.large,
                colors = fieldColors
            )
    }
}
