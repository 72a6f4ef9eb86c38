/*
 * Cross-fades the cloud screen between UI states. On each composition it reads the current state
 * from the State holder and hands it to AnimatedContent. When the state changes, the new content
 * fades in over 200 ms while the old content fades out over 140 ms. Each state is drawn by
 * XunleiCloudStateContent, which gets the shared view model, list state, exit callback and the
 * action-sheet and delete-confirm flags.
 */
package com.galtedex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.galtedex.app.ui.viewmodel.XunleiCloudUiState
import com.galtedex.app.ui.viewmodel.XunleiCloudViewModel

internal class XunleiCloudScreenContent(
    private val stateDelegate: State<XunleiCloudUiState>,
    private val onExit: () -> Unit,
    private val viewModel: XunleiCloudViewModel,
    private val listState: LazyListState,
    private val showActionSheet: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // Reading value during composition subscribes Content to the state, so a new state value
        // triggers recomposition and a transition.
        val state = stateDelegate.value
        // remember keeps a single transition lambda across recompositions instead of building a
        // new one each time.
        val transitionSpec: AnimatedContentTransitionScope<XunleiCloudUiState>.() -> ContentTransform =
            remember {
                {
                    (fadeIn(initialAlpha = 0f, animationSpec = tween(200))) togetherWith
                        (fadeOut(animationSpec = tween(140)))
                }
            }
        // AnimatedContent compares target states by equality, so a new state equal to the current
        // one starts no fade.
        AnimatedContent(
            targetState = state,
            transitionSpec = transitionSpec,
            label = "xunleiCloudState",
        ) { s ->
            XunleiCloudStateContent(
                onExit = onExit,
                viewModel = viewModel,
                listState = listState,
                uiState = s,
                showActionSheet = showActionSheet,
                showDeleteConfirm = showDeleteConfirm,
            )
        }
    }
}
