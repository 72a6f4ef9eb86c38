/*
 * Composable label that shows either a fixed completion text or the progress fraction as a whole
 * percentage, with its colour chosen by the done flag.
 */
package com.galtedex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ProgressLabel(
    private val done: Boolean,
    private val fraction: Float,
) {
    @Composable
    operator fun invoke() {
        // When done is true it wins, and fraction is ignored.
        val text = when {
            done -> "\u5df2\u5b8c\u6210"
            else -> "${(fraction * 100).toInt()}%"
        }
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = if (done) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
