/*
 * Shows CloudScreen alone in a plain ComponentActivity, wired the way the main screen wires it. It
 * builds the three drive view models, the quota view model and one DownloadManager over a freshly
 * reset database, all pointed at DriveStubs. The signed-in test walks each drive in turn through
 * quota, browsing, rename, move, share, download, single delete and batch delete. The signed-out
 * test checks that each card only calls its own login callback. Credentials reach the view models
 * through provider lambdas over the account repositories, so whatever the logins store is what
 * they use.
 */
package com.galtedex.app.ui

import com.galtedex.app.resetDatabase
import android.app.Application
import android.content.ComponentName
import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.galtedex.app.data.db.AppDatabase
import com.galtedex.app.data.download.ChunkDownloader
import com.galtedex.app.data.download.DownloadManager
import com.galtedex.app.data.network.HttpClients
import com.galtedex.app.data.network.QuarkApi
import com.galtedex.app.data.network.UCApi
import com.galtedex.app.data.network.XunleiApi
import com.galtedex.app.data.prefs.SettingsRepository
import com.galtedex.app.data.repository.QuarkAccountRepository
import com.galtedex.app.data.repository.UCAccountRepository
import com.galtedex.app.data.repository.XunleiAccountRepository
import com.galtedex.app.awaitMain
import com.galtedex.app.ui.screens.CloudScreen
import com.galtedex.app.ui.viewmodel.DriveQuotaViewModel
import com.galtedex.app.ui.viewmodel.QuarkCloudViewModel
import com.galtedex.app.ui.viewmodel.UCCoudViewModel
import com.galtedex.app.ui.viewmodel.XunleiCloudViewModel
import com.galtedex.stubs.DriveStubs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalMaterial3Api::class)
@RunWith(RobolectricTestRunner::class)
class CloudScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Not a rule by itself: the chain below wraps it so the activity is registered first.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }.around(compose)

    private val stubs = DriveStubs()
    /**
     * Names of the drives whose login callback fired, in order.
     */
    private val logins = mutableListOf<String>()
    /**
     * lateinit because setUp builds these after the database reset, and show's lambdas read them
     * later.
     */
    private lateinit var downloads: DownloadManager
    private lateinit var quarkAccounts: QuarkAccountRepository
    private lateinit var ucAccounts: UCAccountRepository
    private lateinit var xunleiAccounts: XunleiAccountRepository
    private val quarkApi = QuarkApi()
    private val ucApi = UCApi()
    private val xunleiApi = XunleiApi()

    @After
    fun tearDown() = stubs.close()

    /** Builds the repositories, the download manager and the view models as MainScreen does, and shows the tab. */
    private fun show() {
        compose.setContent {
            // The file view models ask the repository for a fresh cookie on every call, while the
            // quota view model below reads the stored cookie.
            val quark: QuarkCloudViewModel = viewModel(factory = QuarkCloudViewModel.Factory(quarkApi, { quarkAccounts.getFreshCookie() }, downloadManager = downloads))
            val uc: UCCoudViewModel = viewModel(factory = UCCoudViewModel.Factory(ucApi = ucApi, cookieProvider = { ucAccounts.getFreshCookie() }, downloadManager = downloads))
            val xunlei: XunleiCloudViewModel = viewModel(
                factory = XunleiCloudViewModel.Factory(
                    xunleiApi = xunleiApi, tokenProvider = { xunleiAccounts.getAccount()?.accessToken },
                    deviceIdProvider = { xunleiAccounts.getAccount()?.deviceId }, captchaTokenProvider = { xunleiAccounts.getAccount()?.captchaToken },
                    downloadManager = downloads,
                )
            )
            val quota: DriveQuotaViewModel = viewModel(
                factory = DriveQuotaViewModel.Factory(
                    quarkApi = quarkApi, quarkCookieProvider = { quarkAccounts.getAccount()?.cookie },
                    ucApi = ucApi, ucCookieProvider = { ucAccounts.getAccount()?.cookie },
                    xunleiApi = xunleiApi, xunleiTokenProvider = { xunleiAccounts.getAccount()?.accessToken },
                    xunleiDeviceIdProvider = { xunleiAccounts.getAccount()?.deviceId }, xunleiCaptchaProvider = { xunleiAccounts.getAccount()?.captchaToken },
                )
            )
            val xunleiAccount by xunleiAccounts.account.collectAsState(null)
            // As MainScreen: the Xunlei root is listed once its account is signed in.
            LaunchedEffect(xunleiAccount?.accessToken) { if (xunleiAccount != null) xunlei.loadRoot() }
            CloudScreen(
                quark, xunlei, uc, quota,
                scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior(),
                quarkAccount = quarkAccounts.account.collectAsState(null).value,
                ucAccount = ucAccounts.account.collectAsState(null).value,
                xunleiAccount = xunleiAccount,
                onQuarkLogin = { logins += "夸克网盘" }, onUCLogin = { logins += "UC网盘" }, onXunleiLogin = { logins += "迅雷云盘" },
                onQuarkLogout = {}, onUCLogout = {}, onXunleiLogout = {},
            )
        }
    }

    private fun setUp(signedIn: Boolean) {
        // Reset before opening the database so this test gets a new singleton bound to its own
        // Application.
        resetDatabase()
        val db = AppDatabase.get(app)
        val settings = SettingsRepository(app)
        quarkAccounts = QuarkAccountRepository(db.quarkAccountDao(), quarkApi)
        ucAccounts = UCAccountRepository(db.ucAccountDao(), ucApi)
        xunleiAccounts = XunleiAccountRepository(db.xunleiAccountDao(), xunleiApi)
        downloads = DownloadManager(
            context = app, downloadTaskDao = db.downloadTaskDao(), chunkDownloader = ChunkDownloader { HttpClients.downloadClient() },
            downloadThreadsProvider = { settings.downloadThreads }, downloadDirProvider = { settings.downloadDirUri },
            maxConcurrentProvider = { settings.maxConcurrentDownloads }, speedLimitProvider = { settings.downloadSpeedLimit },
            retryCountProvider = { settings.downloadRetryCount }, keepWhenLockedProvider = { settings.keepDownloadWhenLocked },
            showSpeedInNotificationProvider = { settings.notificationShowSpeed }, startGuard = { true }, parseCleanup = {},
        )
        if (signedIn) runBlocking {
            quarkAccounts.login(stubs.quark.addAccount("alice").credential)
            ucAccounts.login(stubs.uc.addAccount("bob").credential)
            stubs.xunlei.addAccount("carol", "pw")
            // The inner login returns the verify URL, and passVerifyPage's result lets the outer
            // login finish.
            xunleiAccounts.login("carol", "pw", stubs.xunlei.passVerifyPage(xunleiAccounts.login("carol", "pw")!!))
        }
        // Called last so every lateinit the providers read is already set.
        show()
    }

    /**
     * With substring true, text inside a longer label matches, as with the quota line.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { shown(text, substring) }
    private fun awaitGone(text: String) = compose.waitUntil(10_000) { !shown(text) }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun back() = compose.onNodeWithContentDescription("返回").performClick()

    @Test
    fun eachDriveShowsItsQuotaAndManagesItsFiles() {
        setUp(signedIn = true)
        // Used bytes per account come from the stub trees, so the expected quota line starts with
        // 已用 and the formatted size.
        val drives = listOf("夸克网盘" to stubs.quark.tree.used("alice"), "UC网盘" to stubs.uc.tree.used("bob"), "迅雷云盘" to stubs.xunlei.tree.used("carol"))
        for ((drive, used) in drives) {
            // Each drive's quota is checked on the list of drives, which the previous pass
            // returned to with two backs.
            await("已用 ${Formatter.formatFileSize(app, used)} / 共", substring = true)
            click(drive)
            await("视频.mp4")
            click("资料")
            await("说明.txt")
            back()
            await("视频.mp4")

            // Clicking a file opens its actions, from which 重命名, 移动, 分享, 下载 and 删除 are picked in
            // turn.
            click("视频.mp4")
            click("重命名")
            compose.onNode(hasSetTextAction()).performTextReplacement("电影.mp4")
            click("确定")
            await("电影.mp4")

            click("电影.mp4")
            click("移动")
            // Two 资料 nodes mean the move dialog is open over the listing; the last one is the
            // dialog's.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("资料").fetchSemanticsNodes().size == 2 }
            compose.onAllNodesWithText("资料").onLast().performClick()
            await("图片")
            click("移动到此处")
            // Moving into 资料 removes 电影.mp4 from the root listing.
            awaitGone("电影.mp4")
            click("资料")
            await("电影.mp4")

            click("电影.mp4")
            click("分享")
            // A link containing /s/ must be shown before it is copied.
            await("/s/", substring = true)
            click("复制链接")

            click("电影.mp4")
            click("下载")
            // Only the task's presence in the manager is checked; the download isn't awaited.
            awaitMain { runBlocking { downloads.tasks.first() }.any { it.fileName == "电影.mp4" } }

            click("电影.mp4")
            click("删除")
            click("确定")
            awaitGone("电影.mp4")

            // A long press starts selection, where 全选 and 批量操作 act on everything left in 资料.
            compose.onNodeWithText("说明.txt").performTouchInput { longClick() }
            click("全选")
            click("批量操作")
            click("删除")
            click("确定")
            // Both remaining entries of 资料 must go.
            compose.waitUntil(10_000) { !shown("说明.txt") && !shown("图片") }
            // Two backs: out of 资料, then out of the drive to the list of drives.
            back()
            back()
        }
    }

    @Test
    fun loggedOutCardsOpenTheLogin() {
        setUp(signedIn = false)
        await("未登录，点击登录")
        // Each card tapped while signed out must add its own name, in tap order.
        listOf("夸克网盘", "UC网盘", "迅雷云盘").forEach(::click)
        compose.waitForIdle()
        assertEquals(listOf("夸克网盘", "UC网盘", "迅雷云盘"), logins)
    }
}
