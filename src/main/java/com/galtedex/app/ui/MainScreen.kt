/*
 * Builds the app's root screen: it creates the network APIs, database repositories, permission
 * requests and one download manager, passes them into per-feature ViewModels, and then shows
 * either a full-screen login or verification flow or the tabbed main layout. Saveable boolean
 * flags choose what is shown. Login screens replace the whole layout by returning early, while the
 * About overlay and the battery-optimization dialog draw on top of it. The download manager gets a
 * start guard and a storage-permission request that run through launchers owned by this screen.
 * Screen orientation picks a navigation rail or a bottom bar, and one movable tab-content block is
 * moved between them.
 */
package com.galtedex.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galtedex.app.R
import com.galtedex.app.data.db.AppDatabase
import com.galtedex.app.data.download.ChunkDownloader
import com.galtedex.app.data.download.DownloadManager
import com.galtedex.app.data.network.HttpClients
import com.galtedex.app.data.network.QuarkApi
import com.galtedex.app.data.network.UCApi
import com.galtedex.app.data.network.XunleiApi
import com.galtedex.app.data.prefs.SettingsRepository
import com.galtedex.app.data.repository.QuarkAccountRepository
import com.galtedex.app.data.repository.QuarkResolveRepository
import com.galtedex.app.data.repository.UCAccountRepository
import com.galtedex.app.data.repository.UCResolveRepository
import com.galtedex.app.data.repository.XunleiAccountRepository
import com.galtedex.app.data.repository.XunleiResolveRepository
import com.galtedex.app.ui.login.QuarkLoginScreen
import com.galtedex.app.ui.login.UCLoginScreen
import com.galtedex.app.ui.login.XunleiLoginScreen
import com.galtedex.app.ui.login.XunleiVerifyWebViewScreen
import com.galtedex.app.ui.navigation.MainTab
import com.galtedex.app.ui.screens.AboutScreen
import com.galtedex.app.ui.theme.techBackground
import com.galtedex.app.ui.viewmodel.DownloadViewModel
import com.galtedex.app.ui.viewmodel.DriveQuotaViewModel
import com.galtedex.app.ui.viewmodel.QuarkAccountViewModel
import com.galtedex.app.ui.viewmodel.QuarkCloudViewModel
import com.galtedex.app.ui.viewmodel.ResolveViewModel
import com.galtedex.app.ui.viewmodel.UCAccountViewModel
import com.galtedex.app.ui.viewmodel.UCCoudViewModel
import com.galtedex.app.ui.viewmodel.XunleiAccountViewModel
import com.galtedex.app.ui.viewmodel.XunleiCloudViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import com.galtedex.app.ui.theme.techCyan
import com.galtedex.app.ui.theme.techPurple
import com.galtedex.app.ui.theme.techTextPrimary
import com.galtedex.app.ui.theme.techTextSecondary
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon

/**
 * 应用主界面：顶部栏 + 底部 Tab 导航 + 内容区。
 * @param downloadAuthorizer 下载前的确认门
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    downloadAuthorizer: suspend () -> Boolean = { true }
) {
    // The holder objects are kept next to the delegated vars because the holders themselves are
    // handed to MainTabContent, so tab content can switch tabs or open a login or About screen by
    // writing them. rememberSaveable keeps each flag across activity recreation.
    val currentTabState = rememberSaveable { mutableStateOf<MainTab>(MainTab.Resolve) }
    var currentTab by currentTabState
    val showQuarkLoginState = rememberSaveable { mutableStateOf(false) }
    var showQuarkLogin by showQuarkLoginState
    val showUcLoginState = rememberSaveable { mutableStateOf(false) }
    var showUcLogin by showUcLoginState
    val showXunleiLoginState = rememberSaveable { mutableStateOf(false) }
    var showXunleiLogin by showXunleiLoginState
    var showXunleiVerify by rememberSaveable { mutableStateOf(false) }
    // The verify URL and device id are saved as well, so after recreation the verification screen
    // reopens with the same values it was given.
    var xunleiVerifyUrl by rememberSaveable { mutableStateOf("") }
    var xunleiVerifyDeviceId by rememberSaveable { mutableStateOf("") }
    val showAboutState = rememberSaveable { mutableStateOf(false) }
    var showAbout by showAboutState

    // 各 Tab 独立保存滚动/展开等本地状态，切 Tab 不丢
    val saveableStateHolder = rememberSaveableStateHolder()

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 横屏（或平板）时使用导航侧栏替代底部栏，利用宽屏空间
    val configuration = LocalConfiguration.current
    // Only orientation is checked, not width, so a tablet held in portrait gets the bottom bar.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // ───── 依赖创建 ─────
    val quarkApi = remember { QuarkApi() }
    // APIs and repositories are remembered, so each composition of this screen has one instance of
    // each. ViewModels built later keep the instances from the composition that first created
    // them, because a factory or initializer only runs when the store has no such ViewModel.
    val ucApi = remember { UCApi() }
    val xunleiApi = remember { XunleiApi() }

    val database = remember { AppDatabase.get(context) }
    val settingsRepository = remember { SettingsRepository(context) }
    // 启动时根据设置切换 HTTP 客户端是否忽略证书校验
    LaunchedEffect(Unit) {
        // Runs once each time this screen enters composition, so a setting changed afterwards is
        // not reapplied here.
        HttpClients.setIgnoreSsl(settingsRepository.ignoreSslCert)
    }
    val quarkAccountRepository = remember {
        QuarkAccountRepository(database.quarkAccountDao(), quarkApi)
    }
    val quarkResolveRepository = remember { QuarkResolveRepository(quarkApi) }
    val ucAccountRepository = remember {
        UCAccountRepository(database.ucAccountDao(), ucApi)
    }
    val xunleiAccountRepository = remember {
        XunleiAccountRepository(database.xunleiAccountDao(), xunleiApi)
    }

    // 通知权限：Android 13+ 开启下载通知需 POST_NOTIFICATIONS。
    // 仅在"开始下载"前若未授予则在此申请（不影响任何浏览/刷新流程）；拒绝时通知不显示但下载照常进行。
    val pendingNotificationPermission = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    // The result callback completes whichever deferred is pending and then clears it. If nothing
    // is pending, the safe call makes it a no-op.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        pendingNotificationPermission.value?.complete(granted)
        pendingNotificationPermission.value = null
    }
    // Suspends until the user answers the system dialog, but the answer is discarded, so a denial
    // never stops the download guard.
    val requestDownloadNotificationPermission: suspend () -> Unit = {
        // 低于 Android 13 或已授予则无需申请
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The deferred is stored before the launch so the launcher callback can find it. The
            // launch is run on the main dispatcher whatever dispatcher the caller is on.
            val deferred = CompletableDeferred<Boolean>()
            pendingNotificationPermission.value = deferred
            withContext(Dispatchers.Main) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            deferred.await()
        }
    }

    // 存储权限：Android 9 及以下写公共 Download 需 WRITE_EXTERNAL_STORAGE。
    val pendingStoragePermission = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    val storagePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        pendingStoragePermission.value?.complete(granted)
        pendingStoragePermission.value = null
    }
    // Returns true at once on API 29 and above or when the permission is already held. Otherwise
    // it launches the request and returns the user's answer, so only Android 9 and below can get
    // false.
    val requestStoragePermission: suspend () -> Boolean = {
        if (Build.VERSION.SDK_INT >= 29 ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            true // Android 10+ 无需权限；Android 9 已授予直接通过
        } else {
            val deferred = CompletableDeferred<Boolean>()
            pendingStoragePermission.value = deferred
            withContext(Dispatchers.Main) {
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            deferred.await()
        }
    }

    // 开始下载前的门控：先申请通知权限，再做下载确认（可能弹窗）
    val startGuard: suspend () -> Boolean = {
        requestDownloadNotificationPermission()
        downloadAuthorizer()
    }
    // Built once per ViewModel store and kept by the download ViewModel, so after the activity is
    // recreated this screen and the ViewModels holding it share one manager, which keeps only the
    // application context. Every setting is read through a provider lambda at call time, so
    // settings changes take effect without rebuilding the manager.
    val downloadManager = viewModel {
        // This initializer runs only when the store has no DownloadViewModel yet, so the providers
        // and cleanup lambda it captures come from that first composition. parseCleanup throws
        // when no fresh Quark cookie is available instead of calling cleanup without one.
        DownloadViewModel(DownloadManager(
            context = context.applicationContext,
            downloadTaskDao = database.downloadTaskDao(),
            chunkDownloader = ChunkDownloader { HttpClients.downloadClient() },
            downloadThreadsProvider = { settingsRepository.downloadThreads },
            downloadDirProvider = { settingsRepository.downloadDirUri },
            maxConcurrentProvider = { settingsRepository.maxConcurrentDownloads },
            speedLimitProvider = { settingsRepository.downloadSpeedLimit },
            retryCountProvider = { settingsRepository.downloadRetryCount },
            keepWhenLockedProvider = { settingsRepository.keepDownloadWhenLocked },
            showSpeedInNotificationProvider = { settingsRepository.notificationShowSpeed },
            startGuard = startGuard,
            // 清理夸克解析时产生的临时目录
            parseCleanup = { taskUrl ->
                val cookie = quarkAccountRepository.getFreshCookie()
                    ?: error("夸克登录已失效，无法清理临时目录")
                quarkResolveRepository.cleanupTempDir(taskUrl, cookie)
            }
        ))
    }.manager
    // Both permission requests are set on every composition, so they go through this activity's
    // launchers. 写公共下载目录前需要存储权限（Android 9）
    downloadManager.startGuard = startGuard
    downloadManager.storagePermissionProvider = requestStoragePermission

    // ViewModels
    val quarkAccountVM: QuarkAccountViewModel = viewModel(
        factory = QuarkAccountViewModel.Factory(quarkAccountRepository)
    )
    val ucAccountVM: UCAccountViewModel = viewModel(
        factory = UCAccountViewModel.Factory(ucAccountRepository)
    )
    val xunleiAccountVM: XunleiAccountViewModel = viewModel(
        factory = XunleiAccountViewModel.Factory(xunleiAccountRepository)
    )

    // The cloud ViewModels take getFreshCookie as a lambda, so each call fetches a cookie at that
    // moment instead of one fixed at creation.
    val quarkCloudVM: QuarkCloudViewModel = viewModel(
        factory = QuarkCloudViewModel.Factory(quarkApi, { quarkAccountRepository.getFreshCookie() } , downloadManager = downloadManager)
    )
    val ucCloudVM: UCCoudViewModel = viewModel(
        factory = UCCoudViewModel.Factory(
            ucApi = ucApi,
            cookieProvider = { ucAccountRepository.getFreshCookie() },
            downloadManager = downloadManager
        )
    )
    // 迅雷 API 遇 401 时自动用刷新令牌换新 access_token
    xunleiApi.refreshTokenProvider = { deviceId ->
        val acc = xunleiAccountRepository.getAccount()
        if (acc == null || acc.refreshToken.isBlank()) null
        else xunleiApi.refreshToken(acc.refreshToken, deviceId)?.also { (at, rt) ->
            xunleiAccountRepository.updateTokens(at, rt)
        }
    }
    // The providers read the stored account on each call, so tokens updated by a refresh are
    // picked up without rebuilding the ViewModel.
    val xunleiCloudVM: XunleiCloudViewModel = viewModel(
        factory = XunleiCloudViewModel.Factory(
            xunleiApi = xunleiApi,
            tokenProvider = { xunleiAccountRepository.getAccount()?.accessToken },
            deviceIdProvider = { xunleiAccountRepository.getAccount()?.deviceId },
            captchaTokenProvider = { xunleiAccountRepository.getAccount()?.captchaToken },
            downloadManager = downloadManager
        )
    )
    // 网盘资源占用（仪表盘用，用各账号已存的凭证）
    val driveQuotaVM: DriveQuotaViewModel = viewModel(
        factory = DriveQuotaViewModel.Factory(
            quarkApi = quarkApi,
            quarkCookieProvider = { quarkAccountRepository.getAccount()?.cookie },
            ucApi = ucApi,
            ucCookieProvider = { ucAccountRepository.getAccount()?.cookie },
            xunleiApi = xunleiApi,
            xunleiTokenProvider = { xunleiAccountRepository.getAccount()?.accessToken },
            xunleiDeviceIdProvider = { xunleiAccountRepository.getAccount()?.deviceId },
            xunleiCaptchaProvider = { xunleiAccountRepository.getAccount()?.captchaToken }
        )
    )
    // The refresher here uses the device id saved on the account, while the API-level provider
    // above uses the one passed in by the call.
    val xunleiResolveRepository = remember {
        XunleiResolveRepository(
            xunleiApi = xunleiApi,
            tokenProvider = { xunleiAccountRepository.getAccount()?.accessToken },
            deviceIdProvider = { xunleiAccountRepository.getAccount()?.deviceId },
            captchaTokenProvider = { xunleiAccountRepository.getAccount()?.captchaToken },
            // 迅雷 API 遇 401（令牌过期）时自动用刷新令牌换新并持久化
            tokenRefresher = {
                val acc = xunleiAccountRepository.getAccount()
                if (acc == null || acc.refreshToken.isBlank()) null
                else xunleiApi.refreshToken(acc.refreshToken, acc.deviceId)?.also { (at, rt) ->
                    xunleiAccountRepository.updateTokens(at, rt)
                }
            }
        )
    }
    // The factory, and the UCResolveRepository built inline with it, are only used when the store
    // has no ResolveViewModel yet. On later compositions they are built and then dropped.
    val resolveVM: ResolveViewModel = viewModel(
        factory = ResolveViewModel.Factory(
            quarkAccountRepository, quarkResolveRepository,
            ucAccountRepository, UCResolveRepository(ucApi),
            xunleiAccountRepository, xunleiResolveRepository,
            downloadManager
        )
    )
    // Both this call and the one that produced downloadManager use the default key for
    // DownloadViewModel, so this returns the instance already in the store and its factory does
    // not run.
    val downloadVM: DownloadViewModel = viewModel(
        factory = DownloadViewModel.Factory(downloadManager)
    )

    // 状态
    val quarkAccountState = quarkAccountVM.quarkAccount.collectAsState()
    val ucAccountState = ucAccountVM.ucAccount.collectAsState()
    val xunleiAccountState = xunleiAccountVM.xunleiAccount.collectAsState()
    val xunleiAccount by xunleiAccountState

    // 迅雷登录后自动加载根级资源；监听 accessToken 变化而非账号对象本身
    LaunchedEffect(xunleiAccount?.accessToken) {
        if (xunleiAccount != null) xunleiCloudVM.loadRoot()
    }

    // 省电白名单引导：是否显示，以及本次是否已弹出过
    var showBatteryGuide by remember { mutableStateOf(false) }
    // A plain remember, not rememberSaveable, so the once-only flag resets when the screen is
    // recreated.
    var batteryGuideShown by remember { mutableStateOf(false) }

    // 解析页任务已加入下载 → 自动跳转到下载管理
    LaunchedEffect(resolveVM.downloadStarted) {
        if (resolveVM.downloadStarted) {
            currentTab = MainTab.Download
            resolveVM.consumeDownloadStarted()
        }
    }
    // 有下载任务、开启了熄屏保持下载且应用未豁免电池优化时，弹一次省电白名单引导
    LaunchedEffect(Unit) {
        // Collects for as long as this screen is composed, including while a login screen is
        // shown, since the effect sits before the early returns. The guide is raised only when
        // there are tasks, the guide has not been shown yet, keep-when-locked is on and the app is
        // not exempt from battery optimization. A missing PowerManager skips it.
        downloadVM.tasks.collect { tasks ->
            if (tasks.isNotEmpty() && !batteryGuideShown && settingsRepository.keepDownloadWhenLocked) {
                val powerManager = context.getSystemService(PowerManager::class.java)
                if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
                    batteryGuideShown = true
                    showBatteryGuide = true
                }
            }
        }
    }

    // ───── 登录页面 ─────
    if (showQuarkLogin) {
        QuarkLoginScreen(
            viewModel = quarkAccountVM,
            onBack = { showQuarkLogin = false },
            onLoginSuccess = { showQuarkLogin = false }
        )
        return
    }
    if (showUcLogin) {
        UCLoginScreen(
            viewModel = ucAccountVM,
            onBack = { showUcLogin = false },
            onLoginSuccess = { showUcLogin = false }
        )
        return
    }
    if (showXunleiLogin) {
        XunleiLoginScreen(
            viewModel = xunleiAccountVM,
            onBack = { showXunleiLogin = false },
            onLoginSuccess = { showXunleiLogin = false },
            onRequireCaptcha = { url, deviceId ->
                // 迅雷要求验证 → 拉起验证码 WebView，通过后回来继续登录
                xunleiVerifyUrl = url
                xunleiVerifyDeviceId = deviceId
                showXunleiLogin = false
                showXunleiVerify = true
            }
        )
        return
    }
    if (showXunleiVerify) {
        // Both outcomes return to the login screen. Only a verified result passes the captcha
        // token to the ViewModel first.
        XunleiVerifyWebViewScreen(
            verifyUrl = xunleiVerifyUrl,
            deviceId = xunleiVerifyDeviceId,
            onSuccess = { verified, captchaToken ->
                showXunleiVerify = false
                if (verified) xunleiAccountVM.onCaptchaVerified(captchaToken)
                showXunleiLogin = true
            },
            onBack = { showXunleiVerify = false; showXunleiLogin = true }
        )
        return
    }

    // Created after the login branches, so its state is discarded while a login screen is up. It
    // is passed into the tab content rather than to the top bar here.
    val topAppBarScrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior(
        rememberTopAppBarState()
    )

    // 全局弱提示：在主界面级挂一份 SnackbarHostState
    val globalSnackbarHost = rememberGlobalSnackbarHostState()

    // 顶栏内容：横竖屏共用，不依赖当前状态
    val topBarContent: @Composable () -> Unit = {
        TopAppBar(title = { Text(stringResource(R.string.app_name)) })
    }

    // Bundles ViewModels, repositories and writable state holders for the tab content, which
    // AnimatedContent calls with its own scope and the tab to draw. Tab switches slide by a
    // quarter of the width: on a 1080 px wide area the incoming page starts 270 px to one side.
    // Entering takes 220 ms and leaving 160 ms. Direction comes from comparing enum ordinals, so
    // it follows the declaration order of MainTab.
    val mainTabContent = MainTabContent(
        saveableStateHolder, topAppBarScrollBehavior, resolveVM, quarkCloudVM, xunleiCloudVM, ucCloudVM,
        driveQuotaVM, showQuarkLoginState, quarkAccountVM, currentTabState, showUcLoginState, ucAccountVM,
        showXunleiLoginState, xunleiAccountVM, downloadVM, settingsRepository, showAboutState,
        quarkAccountState, ucAccountState, xunleiAccountState,
    )
    // 内容区：各 Tab 横竖屏共用，避免重复
    // 切 Tab 用水平分屏滑动：前进时新页从右滑入、旧页向左滑出，后退时方向相反，叠加淡入淡出。
    val tabContent: @Composable (MainTabContent) -> Unit = { content ->
        AnimatedContent(
            targetState = currentTab,
            transitionSpec = {
                if (targetState.ordinal > initialState.ordinal) {
                    (fadeIn(tween(220), initialAlpha = 0f) +
                        slideInHorizontally(tween(220)) { it / 4 }) togetherWith
                        (fadeOut(tween(160), targetAlpha = 0f) +
                            slideOutHorizontally(tween(160)) { -it / 4 })
                } else {
                    (fadeIn(tween(220), initialAlpha = 0f) +
                        slideInHorizontally(tween(220)) { -it / 4 }) togetherWith
                        (fadeOut(tween(160), targetAlpha = 0f) +
                            slideOutHorizontally(tween(160)) { it / 4 })
                }
            },
            label = "mainTab"
        ) { tab -> content(this, tab) }
    }
    // Movable, so rotating moves the tab content with its remembered and saved state into the other layout.
    val movableTabContent = remember { movableContentOf(tabContent) }

    // 横屏（手机横持或平板）：左侧导航侧栏 + 内容区，充分利用宽屏；竖屏：底部 Tab 布局
    Box(modifier = Modifier.fillMaxSize()) {
        // Only one of the two branches calls movableTabContent in a given composition, which lets
        // the content move between layouts on rotation instead of being rebuilt.
        if (isLandscape) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    // 落在不透明背景上
                    .background(MaterialTheme.colorScheme.background)
            ) {
                // The rail takes its own width and the column gets the remaining space through
                // weight(1f). Inside the column, the top bar is measured first and the content box
                // fills what is left.
                Row(modifier = Modifier.fillMaxSize()) {
                    MainNavigationRail(
                        currentTab,
                        { currentTab = it }
                    )
                    Column(modifier = Modifier.weight(1f).fillMaxSize()) {
                        topBarContent()
                        // movableContentOf was given the first composition's tabContent, which
                        // still reads currentTab through its saved holder, so later tab changes
                        // still reach the animation.
                        Box(modifier = Modifier.weight(1f).fillMaxWidth()) { movableTabContent(mainTabContent) }
                    }
                }
                // 弱提示浮于底部居中
                TechSnackbarHost(globalSnackbarHost, modifier = Modifier.align(Alignment.BottomCenter))
            }
        } else {
            // In portrait the Scaffold places the top bar, bottom bar and snackbar host, and its
            // padding keeps the tab content clear of both bars.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = topBarContent,
                bottomBar = {
                    MainBottomBar(
                        currentTab,
                        { currentTab = it }
                    )
                },
                snackbarHost = { TechSnackbarHost(globalSnackbarHost) },
                // 科技风整屏底色
                containerColor = techBackground
            ) { padding ->
                Box(modifier = Modifier.fillMaxSize().padding(padding)) { movableTabContent(mainTabContent) }
            }
        }

        // 关于模态覆盖在主界面之上，淡入淡出 + 轻缩放。
        AnimatedVisibility(
            visible = showAbout,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(220), initialAlpha = 0f) + scaleIn(
                animationSpec = tween(220), initialScale = 0.96f
            ),
            exit = fadeOut(tween(160), targetAlpha = 0f) + scaleOut(
                animationSpec = tween(160), targetScale = 0.96f
            )
        ) {
            // Declared last inside the outer Box, so it draws above either layout. Closing it only
            // clears the flag, and the exit animation then runs before it leaves composition.
            AboutScreen({ showAbout = false })
        }
    }

    // 省电白名单引导：引导用户去系统设置把应用加入"忽略电池优化"白名单。
    if (showBatteryGuide) {
        // Both buttons and an outside tap clear the flag. Because the once-only flag is already
        // set, the dialog does not come back during this composition.
        AlertDialog(
            onDismissRequest = { showBatteryGuide = false },
            confirmButton = {
                TextButton(onClick = {
                    showBatteryGuide = false
                    runCatching {
                        // The package URI makes the settings screen target this app. runCatching
                        // swallows the failure when no activity can handle the intent, and the
                        // dialog has already closed by then.
                        context.startActivity(
                            Intent(
                                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:${context.packageName}")
                            )
                        )
                    }
                }) { Text("去设置") }
            },
            dismissButton = {
                TextButton(onClick = { showBatteryGuide = false }) { Text("暂不") }
            },
            title = { Text("建议开启电池白名单") },
            text = {
                Text(
                    "熄屏后 APP 仍可能被系统或厂商策略杀掉，导致下载、本地转码、WebDAV 与在线播放的转码保活中断失效。\n\n建议前往系统的「忽略电池优化」/「应用管理→电池→不受限制」将 APP 加入白名单。（本项为可选引导，开启「熄屏保持下载」不强制此项）"
                )
            }
        )
    }
}

/**
 * Lists one item per MainTab value in declaration order, with selected and unselected colors from
 * the app theme.
 */
@Composable
private fun MainBottomBar(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit
) {
    NavigationBar(
        containerColor = techBackground,
        tonalElevation = Dp.Unspecified
    ) {
        MainTab.values().forEach { tab ->
            val selected = currentTab == tab
            // Keyed on the callback and the tab, so the click lambda is rebuilt only when either
            // one changes.
            val onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } }
            NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = { BottomBarItemIcon(currentTab = currentTab, tab = tab) },
                enabled = true,
                label = { BottomBarItemLabel(tab) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = techCyan,
                    selectedTextColor = techTextPrimary,
                    indicatorColor = techPurple.copy(alpha = 0.28f),
                    unselectedIconColor = techTextSecondary,
                    unselectedTextColor = techTextSecondary
                )
            )
        }
    }
}

@Composable
private fun MainNavigationRail(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit
) {
    // Uses the default rail colors, unlike the bottom bar.
    NavigationRail {
        MainTab.values().forEach { tab ->
            val selected = currentTab == tab
            val onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } }
            // alwaysShowLabel follows the selection, so only the selected item shows its text
            // label.
            NavigationRailItem(
                selected = selected,
                onClick = onClick,
                icon = { RailItemIcon(currentTab = currentTab, tab = tab) },
                label = { RailItemLabel(tab) },
                alwaysShowLabel = selected
            )
        }
    }
}

/**
 * Handles the smart-verification result: hides the verify UI, shows the login UI again,
 * and if verification completed, asks the ViewModel to retry the pending login.
 */
private fun handleVerifyResult(
    model: XunleiAccountViewModel,
    showVerifyState: MutableState<Boolean>,
    showLoginState: MutableState<Boolean>,
    completed: Boolean
) {
    // Both outcomes hide verification and show login again. Only a completed verification triggers
    // the retry, and each outcome posts its own global snackbar message.
    showVerifyState.value = false
    showLoginState.value = true
    if (completed) {
        SnackbarController.show("验证完成，正在自动登录…")
        model.retryLoginAfterVerify()
    } else {
        SnackbarController.show("验证未完成，请重试")
    }
}

@Composable
private fun BottomBarItemIcon(currentTab: MainTab, tab: MainTab) {
    val selected = currentTab == tab
    // The when has no else, so it covers every MainTab entry and adding a tab will not compile
    // until an icon is chosen here. The selected tab gets the filled icon and the others get the
    // outlined one.
    val icon = when (tab) {
        MainTab.Resolve -> if (selected) Icons.Filled.Link else Icons.Outlined.Link
        MainTab.Cloud -> if (selected) Icons.Filled.Cloud else Icons.Outlined.Cloud
        MainTab.Dashboard -> if (selected) Icons.Filled.Dashboard else Icons.Outlined.Dashboard
        MainTab.Download -> if (selected) Icons.Filled.Download else Icons.Outlined.Download
        MainTab.Settings -> if (selected) Icons.Filled.Settings else Icons.Outlined.Settings
    }
    Icon(icon, contentDescription = null)
}

/**
 * Shows the tab's label property as plain text.
 */
@Composable
private fun BottomBarItemLabel(tab: MainTab) = Text(tab.label)

/**
 * The rail reuses the bottom-bar icon and label composables, so both layouts show the same icons
 * and text.
 */
@Composable
private fun RailItemIcon(currentTab: MainTab, tab: MainTab) = BottomBarItemIcon(currentTab, tab)

@Composable
private fun RailItemLabel(tab: MainTab) = BottomBarItemLabel(tab)
