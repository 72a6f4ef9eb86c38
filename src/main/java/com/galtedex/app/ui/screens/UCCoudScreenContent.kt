/*
 * Cross-fades the UC cloud screen between its UI states: when the observed state value changes,
 * AnimatedContent fades the old content out over 140 ms while the new one fades in over 200 ms.
 * Both outgoing and incoming states are drawn by UCCoudStateContent with the same view model, list
 * state and dialog flags, so those are shared across the transition.
 */
package com.galtedex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galtedex.app.ui.viewmodel.UCCloudUiState
import com.galtedex.app.ui.viewmodel.UCCoudViewModel

@Suppress("FunctionName")
internal class UCCoudScreenContent(
    private val state: State<UCCloudUiState>,
    private val onExit: () -> Unit,
    private val viewModel: UCCoudViewModel,
    private val listState: LazyListState,
    private val showActionSheet: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
    ) {
        // Reading state.value here subscribes this composable to the state, so a new value
        // recomposes it and starts a transition.
        val targetState = state.value
        val enterTransition = fadeIn(
            animationSpec = tween(
                durationMillis = 200
            )
        )
        val exitTransition = fadeOut(
            animationSpec = tween(
                durationMillis = 140
            )
        )
        // The content lambda receives the state it is drawing, so during a fade the outgoing
        // content keeps rendering its own old state, not the new one.
        AnimatedContent(targetState = targetState,
            transitionSpec = {
                enterTransition togetherWith exitTransition
            },
            label = "ucCloudState",
            content = {
                UCCoudStateContent(
                    it,
                    onExit,
                    viewModel,
                    listState,
                    showActionSheet,
                    showDeleteConfirm
                )
            })
    }
}
