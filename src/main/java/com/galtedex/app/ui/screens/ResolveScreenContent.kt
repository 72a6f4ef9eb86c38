/*
 * Hosts the resolve tab. ResolveScreen collects the view model's UI state, keeps the link, the
 * extraction code and an edited flag in saveable state, and cross-fades between states with
 * AnimatedContent. For each state, the animated content calls ResolveScreenContent, which shows
 * the share detail for Detail, a loading view for Loading and the input form otherwise. Edits flow
 * back through callbacks that write the shared MutableState holders. A link change re-parses the
 * share to prefill the code until the user types one.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.galtedex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

import com.galtedex.app.data.network.parseShare
import com.galtedex.app.ui.resolve.ShareDetailScreen
import com.galtedex.app.ui.viewmodel.QuarkCloudViewModel
import com.galtedex.app.ui.viewmodel.ResolveUiState
import com.galtedex.app.ui.viewmodel.ResolveViewModel
import com.galtedex.app.ui.viewmodel.UCCoudViewModel
import com.galtedex.app.ui.viewmodel.XunleiCloudViewModel

// 按解析状态切换：详情页、加载中或输入区域
private class ResolveScreenContent(
    private val viewModel: ResolveViewModel,
    private val quarkCloudViewModel: QuarkCloudViewModel,
    private val xunleiCloudViewModel: XunleiCloudViewModel,
    private val ucCloudViewModel: UCCoudViewModel,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val link: MutableState<String>,
    private val pwd: MutableState<String>,
    private val pwdEdited: MutableState<Boolean>
) {
    /**
     * Declared on AnimatedContentScope so the AnimatedContent lambda can call it through
     * with(content). The parameter s is the state for that frame, so an outgoing page keeps
     * showing its old state while it fades.
     */
    @Composable operator fun AnimatedContentScope.invoke(s: ResolveUiState) {
            if (s is ResolveUiState.Detail) {
                // The back callbacks are remembered per viewModel, so ShareDetailScreen gets the
                // same lambda instances across recompositions.
                ShareDetailScreen(
                    session = s.session,
                    files = s.files,
                    viewModel = viewModel,
                    quarkCloudViewModel = quarkCloudViewModel,
                    xunleiCloudViewModel = xunleiCloudViewModel,
                    ucCloudViewModel = ucCloudViewModel,
                    scrollBehavior = scrollBehavior,
                    onBack = remember(viewModel) { { viewModel.backToInput() } },
                    onNavigateBack = remember(viewModel) { { viewModel.navigateBack() } }
                )
            } else if (s is ResolveUiState.Loading) {
                LoadingContent()
            } else {
            // Error and any other state that is not Detail or Loading fall back to the input form.
            // Typing a code sets pwdEdited, but clearing it does not, so after a clear the next
            // link change can prefill again.
            ResolveInputContent(
                viewModel = viewModel,
                scrollBehavior = scrollBehavior,
                state = s,
                link = link.value,
                onLinkChange = remember(link) { { v: String -> link.value = v } },
                pwd = pwd.value,
                onPwdChange = remember(pwd, pwdEdited) { { v: String -> pwd.value = v; pwdEdited.value = true } },
                onClearPwd = remember(pwd) { { pwd.value = "" } }
            )
        }
    }
}

/** The Resolve tab: the link input, the resolving state, or the opened share. */
@Composable
fun ResolveScreen(
    viewModel: ResolveViewModel,
    quarkCloudViewModel: QuarkCloudViewModel,
    xunleiCloudViewModel: XunleiCloudViewModel,
    ucCloudViewModel: UCCoudViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
) {
    val state by viewModel.uiState.collectAsState()
    // rememberSaveable keeps these holders across configuration changes. The same holders are then
    // shared by the effect below and by the content class.
    val link = rememberSaveable { mutableStateOf("") }
    val pwd = rememberSaveable { mutableStateOf("") }
    val pwdEdited = rememberSaveable { mutableStateOf(false) }
    // 提取码随链接带出，用户手动改过后不再覆盖
    LaunchedEffect(link.value) {
        // This runs again for each distinct link value. If parseShare returns null or a null pwd,
        // the current code is left as it is.
        if (!pwdEdited.value) parseShare(link.value)?.pwd?.let { pwd.value = it }
    }
    // A new instance is built on every recomposition. It holds only references to the state
    // holders, so the state itself lives in those holders.
    val content = ResolveScreenContent(
        viewModel, quarkCloudViewModel, xunleiCloudViewModel, ucCloudViewModel, scrollBehavior, link, pwd, pwdEdited
    )
    // The new content fades in over 200 ms while the old one fades out over 140 ms.
    AnimatedContent(
        targetState = state,
        transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(140)) },
        label = "resolve",
    ) { s -> with(content) { invoke(s) } }
}
