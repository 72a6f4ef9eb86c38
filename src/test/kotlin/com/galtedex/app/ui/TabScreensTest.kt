package com.galtedex.app.ui

import com.galtedex.app.resetDatabase
import android.app.Application
import android.content.ComponentName
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.descendants
import androidx.test.core.app.ApplicationProvider
import com.galtedex.app.awaitMain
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
import com.galtedex.app.ui.screens.DownloadScreen
import com.galtedex.app.ui.screens.SettingsScreen
import com.galtedex.app.ui.viewmodel.DownloadViewModel
import com.galtedex.app.ui.viewmodel.QuarkAccountViewModel
import com.galtedex.app.ui.viewmodel.ResolveUiState
import com.galtedex.app.ui.viewmodel.ResolveViewModel
import com.galtedex.stubs.DriveStubs
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val settings = SettingsRepository(app)
    private val stubs = DriveStubs()

    init {
        resetDatabase()
        // Registers ComponentActivity with Robolectric's package manager so the compose rule can
        // launch it. This runs in the constructor, before the rule starts the activity.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @After
    fun tearDown() = stubs.close()

    /**
     * The speed-limit lambda reads settings at call time instead of holding a copied value, which
     * lets the first test change the limit mid-download.
     */
    private fun manager(slots: Int) = DownloadManager(
        app, AppDatabase.get(app).downloadTaskDao(), ChunkDownloader { HttpClients.downloadClient() }, { 4 }, { "" }, { slots },
        { settings.downloadSpeedLimit }, { 3 }, { false }, { false }, { true }, {},
    )

    /**
     * waitForIdle on each poll lets pending recomposition settle before done() is checked. The
     * wait fails after 20 seconds.
     */
    private fun until(done: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); done() }

    /**
     * The second argument turns on substring matching, so any node whose text contains text
     * counts.
     */
    private fun awaitText(text: String) = until { compose.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun taskShowsProgressPausesResumesAndIsDeleted() {
        // slow, so it can be paused on its way
        settings.downloadSpeedLimit = 100
        // The drive root lives outside nodes, so the new file goes under whichever seeded folder
        // the map yields first.
        val tree = stubs.xunlei.tree.apply { seed("u", "p") }
        val node = tree.add(tree.nodes.values.first { it.isDir }, "big.bin", ByteArray(1_500_000))
        val vm = DownloadViewModel(manager(2))
        compose.setContent { DownloadScreen(vm) }
        vm.enqueue("${stubs.xunlei.url}/dl/${node.id}", "big.bin")
        fun task() = vm.tasks.value.single()
        until { vm.tasks.value.any { it.downloaded > 0 } }
        compose.onNodeWithContentDescription("暂停").performClick()
        awaitText("已暂停")
        val paused = task()
        // The label is downloaded/total as a percentage truncated toward zero. For example,
        // 300,000 of 1,500,000 gives "20%".
        compose.onNodeWithText("${(paused.downloaded.toFloat() / paused.total * 100).toInt()}%").assertExists()
        // The limit is set back to 0 before resuming, and the remaining bytes must arrive within
        // until's 20-second window.
        settings.downloadSpeedLimit = 0
        compose.onNodeWithContentDescription("继续").performClick()
        // Status 3 is awaited before localUri is read, and the file there must then hold all
        // 1,500,000 bytes.
        until { task().status == 3 }
        val file = File(URI(task().localUri))
        assertEquals(1_500_000L, file.length())
        compose.onNodeWithContentDescription("删除").performClick()
        compose.onNodeWithText("同时删除本地文件").performClick()
        // The earlier click matched the icon's content description, so this exact-text match finds
        // only the dialog's button.
        compose.onNodeWithText("删除").performClick()
        until { vm.tasks.value.isEmpty() }
        assertFalse(file.exists())
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun settingIsStoredAndCapturedCookieSignsIn() {
        val vm = QuarkAccountViewModel(QuarkAccountRepository(AppDatabase.get(app).quarkAccountDao(), QuarkApi()))
        val login = mutableStateOf(true)
        compose.setContent {
            // The login screen's last callback flips login, so signing in swaps in SettingsScreen
            // fed by the same view model.
            if (login.value) QuarkLoginScreen(vm, {}, { login.value = false })
            else SettingsScreen(settings, {}, vm.quarkAccount.collectAsState().value, null, null, {}, vm::logout, {}, {}, {}, {}, TopAppBarDefaults.pinnedScrollBehavior())
        }
        CookieManager.getInstance().setCookie(vm.loginUrl, stubs.quark.addAccount("alice").credential)
        val page = (compose.activity.window.decorView as ViewGroup).descendants.filterIsInstance<WebView>().single()
        shadowOf(page).webViewClient.onPageFinished(page, vm.loginUrl)
        awaitText("alice")
        compose.onNodeWithText("限速").performClick()
        compose.onNodeWithText("1 MB/s").performClick()
        assertEquals(1024L, settings.downloadSpeedLimit)
        compose.onNodeWithText("退出登录").performClick()
        awaitText("未登录")
    }

    @Test
    fun eachDriveLinkListsOpensAndQueues() {
        val db = AppDatabase.get(app)
        val quark = QuarkAccountRepository(db.quarkAccountDao(), QuarkApi())
        val uc = UCAccountRepository(db.ucAccountDao(), UCApi())
        val xunlei = XunleiAccountRepository(db.xunleiAccountDao(), XunleiApi())
        val seeds = listOf(stubs.quark.addAccount("a"), stubs.uc.addAccount("b"), stubs.xunlei.addAccount("c", "pw"))
        runBlocking {
            quark.login(seeds[0].credential)
            uc.login(seeds[1].credential)
            // The first login's result goes through passVerifyPage and into a second login. The !!
            // fails the test if the first login gives null.
            xunlei.login("c", "pw", stubs.xunlei.passVerifyPage(xunlei.login("c", "pw")!!))
        }
        // Each call reads the stored account afresh, so the token lambdas below see what the
        // Xunlei login saved.
        suspend fun acc() = xunlei.getAccount()
        val vm = ResolveViewModel(
            quark, QuarkResolveRepository(QuarkApi()), uc, UCResolveRepository(UCApi()), xunlei,
            XunleiResolveRepository(XunleiApi(), { acc()?.accessToken }, { acc()?.deviceId }, { acc()?.captchaToken }, { null }),
            manager(0), // no slot: the tasks stay queued
        )
        // Waits on the main thread until loading ends, then casts. An Error state throws
        // ClassCastException here and fails the test.
        fun detail() = vm.uiState.also { s -> awaitMain { s.value !is ResolveUiState.Loading } }.value as ResolveUiState.Detail
        vm.resolve("https://example.com/s/abc", "")
        // This is asserted with no wait, so an unrecognised host must be rejected before resolve
        // returns.
        assertEquals(ResolveUiState.Error("无法识别的分享链接"), vm.uiState.value)
        vm.resolve(seeds[0].shareLink, "zzzz")
        awaitMain { vm.uiState.value == ResolveUiState.Error("提取码错误") }
        for (seed in seeds) {
            vm.resolve(seed.shareLink, seed.code)
            val root = detail()
            // Share roots are listed in the order they were shared. Inside a folder, subfolders
            // come before files, then entries sort by name.
            assertEquals(listOf("资料", "视频.mp4"), root.files.map { it.fileName })
            vm.openFolder(root.files[0])
            assertEquals(listOf("图片", "说明.txt"), detail().files.map { it.fileName })
            vm.navigateBack()
            assertEquals(root, vm.uiState.value)
            vm.toggleSelectAll(root.files)
            vm.downloadSelected()
            // Consuming resets the flag so the next drive's iteration waits for its own start.
            awaitMain { vm.downloadStarted }
            vm.consumeDownloadStarted()
        }
        val queued = runBlocking { db.downloadTaskDao().byStatus(0) }.map { it.fileName }
        // Folders are expanded into path-prefixed files, three per drive and nine in all, still at
        // status 0 since no slot starts them.
        assertEquals(List(3) { listOf("资料/图片/a.bin", "资料/说明.txt", "视频.mp4") }.flatten(), queued)
    }
}
