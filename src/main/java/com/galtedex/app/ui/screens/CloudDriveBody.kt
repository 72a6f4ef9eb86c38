/*
 * Renders the cloud drive body by crossfading between UI states read from a State holder. Each
 * state is handed to a CloudDriveStateContent built from the exit callback, view model, list state
 * and delete-confirm flag.
 */
package com.galtedex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galtedex.app.ui.viewmodel.QuarkCloudUiState
import com.galtedex.app.ui.viewmodel.QuarkCloudViewModel

internal class CloudDriveBody(
    private val stateDelegate: State<QuarkCloudUiState>,
    private val onExit: () -> Unit,
    private val viewModel: QuarkCloudViewModel,
    private val listState: LazyListState,
    private val showDeleteConfirmDelegate: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // A new animation runs each time stateDelegate.value changes to a value that is not equal
        // to the previous one.
        AnimatedContent(
            targetState = stateDelegate.value,
            transitionSpec = { fadeIn(animationSpec = tween(200)) togetherWith fadeOut(animationSpec = tween(140)) },
            label = "cloudState",
            content = CloudDriveStateContent(
                onExit = onExit,
                viewModel = viewModel,
                listState = listState,
                showDeleteConfirmDelegate = showDeleteConfirmDelegate,
            ),
        )
    }
}
