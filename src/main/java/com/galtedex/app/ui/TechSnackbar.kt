package com.galtedex.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galtedex.app.ui.theme.techCyan
import com.galtedex.app.ui.theme.techSurface
import com.galtedex.app.ui.theme.techTextPrimary
import com.galtedex.app.ui.theme.techTextSecondary

// Themed snackbar shown for each SnackbarData.
object TechSnackbar {
    /**
     * Built once and untracked: the body reads only its data argument and fixed theme colors, so
     * it never needs replacing.
     */
    internal val content: @Composable (SnackbarData) -> Unit =
        @Composable { data: SnackbarData ->
            Snackbar(
                snackbarData = data,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                shape = RoundedCornerShape(16.dp),
                containerColor = techSurface,
                contentColor = techTextPrimary,
                actionColor = techCyan,
                dismissActionContentColor = techTextSecondary
            )
        }
}
