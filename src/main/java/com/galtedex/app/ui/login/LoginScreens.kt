/*
 * Builds the drive sign-in screens on a shared Page scaffold. Quark and UC use CookieLoginScreen:
 * a WebView loads the view model's login URL. After each finished page, any non-blank cookie for
 * that URL is handed to the view model's login. Xunlei uses an account and password form; when its
 * view model sets verify, the captcha URL and device id are forwarded to onRequireCaptcha.
 * XunleiVerifyWebViewScreen later picks the captcha token out of a navigation URL. AccountStatus
 * shows the busy and error state and fires onLoginSuccess once per completed sign-in.
 */
package com.galtedex.app.ui.login

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.galtedex.app.ui.viewmodel.AccountViewModel
import com.galtedex.app.ui.viewmodel.CookieAccountViewModel
import com.galtedex.app.ui.viewmodel.QuarkAccountViewModel
import com.galtedex.app.ui.viewmodel.UCAccountViewModel
import com.galtedex.app.ui.viewmodel.XunleiAccountViewModel

/**
 * Quark and UC differ only in title and view model; both take the cookie route.
 */
@Composable
fun QuarkLoginScreen(viewModel: QuarkAccountViewModel, onBack: () -> Unit, onLoginSuccess: () -> Unit) =
    CookieLoginScreen("登录夸克网盘", viewModel, onBack, onLoginSuccess)

@Composable
fun UCLoginScreen(viewModel: UCAccountViewModel, onBack: () -> Unit, onLoginSuccess: () -> Unit) =
    CookieLoginScreen("登录UC网盘", viewModel, onBack, onLoginSuccess)

/** A full page with a back button and [title] above [content]. */
@Composable
private fun Page(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The system back gesture calls the same onBack as the arrow button.
    BackHandler(onBack = onBack)
    Surface(Modifier.fillMaxSize()) {
        Column {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Text(title, Modifier.padding(16.dp, 4.dp), style = MaterialTheme.typography.titleLarge)
            // content runs in the Column's scope, so callers can use ColumnScope modifiers such as
            // align.
            content()
        }
    }
}

/** Progress and the last failure of [vm]; reports a finished sign-in once. */
@Composable
private fun AccountStatus(vm: AccountViewModel, onLoginSuccess: () -> Unit) {
    // loginDone is reset inside the effect before onLoginSuccess runs, so one sign-in calls back
    // once. The effect starts only when this branch enters composition.
    if (vm.loginDone) LaunchedEffect(Unit) {
        vm.loginDone = false
        onLoginSuccess()
    }
    // The bar shows for as long as busy is true.
    if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    // A non-null message is shown in the error color; nothing here clears it.
    vm.message?.let { Text(it, Modifier.padding(16.dp, 8.dp), MaterialTheme.colorScheme.error) }
}

/**
 * AndroidView calls this factory once. With no update block, later changes to url, client or
 * headers never reach a WebView that already exists.
 */
@Composable
private fun WebPage(url: String, client: WebViewClient, headers: Map<String, String> = emptyMap()) = AndroidView({
    WebView(it).apply {
        // JavaScript and DOM storage are switched on for every page loaded here.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = client
        // The extra headers go with this initial load only.
        loadUrl(url, headers)
    }
}, Modifier.fillMaxSize())

/** The drive's sign-in page; after each page its cookie, once there is one, is tried as the account's. */
@Composable
private fun CookieLoginScreen(title: String, vm: CookieAccountViewModel<*>, onBack: () -> Unit, onLoginSuccess: () -> Unit) =
    Page(title, onBack) {
        // Progress and the error text sit above the web page.
        AccountStatus(vm, onLoginSuccess)
        // Cookies are looked up for this login URL, not for the page that just finished.
        val url = vm.loginUrl
        WebPage(url, object : WebViewClient() {
            override fun onPageFinished(view: WebView, pageUrl: String?) {
                // Runs after every finished page, so login can be called several times as the
                // cookie grows. A null or blank cookie is skipped.
                CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }?.let(vm::login)
            }
        })
    }

/**
 * Xunlei signs in with an account and password. A captcha the view model asks for is handed off to
 * onRequireCaptcha rather than shown here.
 */
@Composable
fun XunleiLoginScreen(
    viewModel: XunleiAccountViewModel,
    onBack: () -> Unit,
    onLoginSuccess: () -> Unit,
    onRequireCaptcha: (url: String, deviceId: String) -> Unit,
) = Page("登录迅雷云盘", onBack) {
    // verify splits into its captcha URL and device id. The effect is keyed by url, so a new
    // captcha URL starts a new hand-off.
    viewModel.verify?.let { (url, deviceId) ->
        LaunchedEffect(url) {
            // verify is cleared before the callback, so returning to this screen does not fire the
            // same captcha again.
            viewModel.verify = null
            onRequireCaptcha(url, deviceId)
        }
    }
    AccountStatus(viewModel, onLoginSuccess)
    // Both inputs are kept through configuration changes by rememberSaveable.
    var user by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // One modifier is shared by both fields: full width with the same padding.
    val field = Modifier.fillMaxWidth().padding(16.dp, 4.dp)
    OutlinedTextField(user, { user = it }, field, label = { Text("手机号 / 邮箱 / 账号") }, singleLine = true)
    OutlinedTextField(password, { password = it }, field, label = { Text("密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
    // Enabled only when the view model is not busy, user is non-blank and password is non-empty.
    // The user name is trimmed, but the password is sent exactly as typed.
    Button({ viewModel.login(user.trim(), password) }, Modifier.align(Alignment.CenterHorizontally), !viewModel.busy && user.isNotBlank() && password.isNotEmpty()) {
        Text("登录")
    }
}

/** Xunlei's captcha page; its redirect to the app's callback carries the captcha token. */
@Composable
fun XunleiVerifyWebViewScreen(verifyUrl: String, deviceId: String, onSuccess: (verified: Boolean, captchaToken: String) -> Unit, onBack: () -> Unit) =
    Page("安全验证", onBack) {
        // The device id header goes with the captcha page's first load.
        WebPage(verifyUrl, object : WebViewClient() {
            // A navigation is taken over only when its URL has a non-empty captcha_token query
            // parameter. For example, "?captcha_token=abc" gives onSuccess(true, "abc") and
            // returns true. Any other URL returns false, so the WebView loads it itself, and a
            // later matching URL calls onSuccess again.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                onSuccess(true, request.url.getQueryParameter("captcha_token")?.takeIf { it.isNotEmpty() } ?: return false)
                return true
            }
        }, mapOf("x-device-id" to deviceId))
    }
