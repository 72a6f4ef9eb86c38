package com.galtedex.app.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** A host state that shows each SnackbarController message once, then consumes it. */
@Composable
fun rememberGlobalSnackbarHostState(): SnackbarHostState {
    val hostState = remember { SnackbarHostState() }
    LaunchedEffect(hostState) {
        SnackbarController.events.collect { event ->
            if (event != null) {
                SnackbarController.consume(event.seq)
                hostState.showSnackbar(event.message)
            }
        }
    }
    return hostState
}

/** SnackbarHost drawing the app's themed snackbar. */
@Composable
fun TechSnackbarHost(hostState: SnackbarHostState, modifier: Modifier = Modifier) {
    SnackbarHost(hostState, modifier, TechSnackbar.content)
}
