/*
 * Gates the app's UI on a view model's state. While an update check runs, nothing is drawn. A
 * forced update replaces everything with a dialog that cannot be dismissed or backed out of. In
 * the ready state, the main screen is shown with a download verification dialog layered over it.
 * The main screen reports download requests through the model's authorizeDownload, and the dialog
 * appears while downloadAuthState is NeedVerification, sending codes through verifyDownload and
 * cancelling through cancelDownloadVerification.
 */
package com.galtedex.app.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galtedex.app.softwarehub.AppGateState
import com.galtedex.app.softwarehub.AppGateViewModel
import com.galtedex.app.softwarehub.DownloadAuthState
import com.galtedex.app.softwarehub.UpdateInfo
import kotlinx.coroutines.delay

@Composable
fun AppGateScreen(model: AppGateViewModel = viewModel()) {
    val gate by model.state.collectAsState()
    val downloadAuth by model.downloadAuthState.collectAsState()
    // Binding gate to a local val lets the smart cast to ForceUpdate reach state.info, since a
    // delegated property cannot be smart cast.
    when (val state = gate) {
        // CheckingUpdate composes nothing, so the screen stays blank until the check settles.
        AppGateState.CheckingUpdate -> Unit
        is AppGateState.ForceUpdate -> UpdatePage(state.info)
        // The Box stacks the dialog over MainScreen, so the main content stays composed while
        // verification is pending.
        AppGateState.Ready -> Box(Modifier.fillMaxSize()) {
            MainScreen(model::authorizeDownload)
            DownloadVerificationDialog(
                state = downloadAuth,
                onVerify = model::verifyDownload,
                onCancel = model::cancelDownloadVerification
            )
        }
    }
}

@Composable
private fun DownloadVerificationDialog(
    state: DownloadAuthState,
    onVerify: (String) -> Unit,
    onCancel: () -> Unit
) {
    // Any other auth state returns before anything is remembered, removing the dialog; the code
    // and countdown state leave composition with it, so a later verification starts with an empty
    // field.
    if (state !is DownloadAuthState.NeedVerification) return
    // rememberSaveable keeps the typed code across configuration changes such as rotation while
    // the dialog stays shown.
    var code by rememberSaveable { mutableStateOf("") }
    // Keyed on retryAfterSeconds, so a new wait from the model restarts the countdown, and null
    // means no wait; for example 30 ticks down to 0 over about thirty seconds while the confirm
    // button stays disabled.
    var seconds by remember(state.retryAfterSeconds) { mutableLongStateOf(state.retryAfterSeconds ?: 0) }
    // Each decrement changes the key and restarts this effect for the next tick
    LaunchedEffect(seconds) {
        // At zero the effect does nothing, which ends the tick chain.
        if (seconds > 0) {
            delay(1000)
            seconds -= 1
        }
    }
    val context = LocalContext.current
    // Confirm enables only with a non-blank code, a finished countdown and no verification in
    // flight, which keeps a second submit from starting during a pending one; dismissing the
    // dialog and tapping cancel both call onCancel.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(
                enabled = code.isNotBlank() && seconds == 0L && !state.isVerifying,
                onClick = { onVerify(code) }
            ) { Text("继续下载") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("取消") }
        },
        title = { Text("下载验证") },
        text = {
            Column {
                Text("完成今日验证后将自动继续刚才的下载。")
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text("卡密 / 验证码") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                // Any message from the model is shown in the error colour under the field.
                if (state.message != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                }
                // The remaining wait is shown only while the countdown is above zero.
                if (seconds > 0L) Text("请在 $seconds 秒后重试")
                if (state.codeUrl.startsWith("https://")) {
                    TextButton(
                        onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.codeUrl)))
                        }
                    ) { Text("获取 / 购买卡密") }
                }
            }
        }
    )
}

/**
 * Blocking update dialog: it has no dismiss button, ignores outside taps, and offers only a button
 * that opens info.downloadUrl in another activity.
 */
@Composable
private fun UpdatePage(info: UpdateInfo) {
    val context = LocalContext.current
    // An enabled BackHandler with an empty body consumes system back, so the user cannot return to
    // the rest of the app.
    BackHandler(true) { /* 强制更新，不允许返回旧版 */ }
    AlertDialog(
        onDismissRequest = { /* 强制更新，不允许关闭 */ },
        shape = RoundedCornerShape(28.dp),
        icon = { Icon(Icons.Default.SystemUpdate, contentDescription = null, modifier = Modifier.size(32.dp)) },
        title = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("版本更新", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(6.dp))
                // The current version is a fixed string shown beside info.latestVersion.
                Text(
                    "1.0.2  →  ${info.latestVersion}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        text = {
            Column {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Spacer(Modifier.height(16.dp))
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerHighest
                ) { ReleaseNotesContent(info) }
            }
        },
        confirmButton = {
            Button(
                enabled = info.downloadUrl.startsWith("https://"),
                onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5), contentColor = Color.White)
            ) { Text("下载并安装最新版本") }
        }
    )
}
