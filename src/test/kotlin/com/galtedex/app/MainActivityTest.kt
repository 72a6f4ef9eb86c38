/*
 * Drives MainActivity end to end under Robolectric with Compose test APIs. DriveStubs serves the
 * drives, and HubStub is reached through the galtedex.hub.url system property. The Room singleton
 * is dropped before each test so rows and accounts don't leak between tests. Tests find UI by its
 * visible text and poll with waitUntil, because the screens update asynchronously. Cases cover the
 * forced-update page, switching tabs by bottom bar and by rail, the battery guide shown once, and
 * resolving and downloading a share across rotation and recreation. The last case covers the
 * download-code dialog refusing a code.
 */
package com.galtedex.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galtedex.app.data.db.AppDatabase
import com.galtedex.app.data.db.DownloadTaskEntity
import com.galtedex.app.data.network.QuarkApi
import com.galtedex.app.data.prefs.SettingsRepository
import com.galtedex.app.data.repository.QuarkAccountRepository
import com.galtedex.app.ui.SnackbarController
import com.galtedex.stubs.DriveStubs
import com.galtedex.stubs.HubStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity.PermissionsRequest

/** The whole app, launched as MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * createEmptyComposeRule attaches to whatever activity the test launches itself, so each test
     * calls launch before touching compose.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val drives = DriveStubs()
    private var hub: HubStub? = null
    /**
     * A getter rather than a stored field: the field initialiser would run before setUp drops the
     * singleton, so each access fetches the current AppDatabase instead of the one from before the
     * reset.
     */
    private val tasks get() = AppDatabase.get(app).downloadTaskDao()

    @Before
    fun setUp() {
        // Runs before launch so the activity opens a fresh database rather than the singleton tied
        // to an earlier test's Application.
        resetDatabase()
        // A message an earlier test left would show over this app.
        SnackbarController.events.value?.let { SnackbarController.consume(it.seq) }
    }

    @After
    fun tearDown() {
        // hub stays null when launch ran with withHub false, hence the ?. call.
        hub?.close()
        drives.close()
        // Cleared so a later test in the same JVM doesn't pick up the URL of this test's closed
        // hub.
        System.clearProperty("galtedex.hub.url")
    }

    /** Launches the app; with [withHub] false no hub is configured, so downloads need no code. */
    private fun launch(latest: String = "1.0.2", code: Long = 3, withHub: Boolean = true): ActivityScenario<MainActivity> {
        // The property is set before the activity starts so the launched app sees this hub's URL.
        // withHub false leaves it unset.
        if (withHub) hub = HubStub(latest, code).also { System.setProperty("galtedex.hub.url", it.url) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun resolve(text: String) {
        // Types into the first editable field. Passing an empty string types nothing and only
        // presses the button, which the resolve tab relies on after rotation.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)
        // The Role.Button matcher keeps a non-button node with the same text 解析 from matching;
        // performScrollTo brings the button on screen before the click.
        compose.onNode(hasText("解析") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performScrollTo().performClick()
    }

    /**
     * Seeds account alice in the Quark stub and logs it into the database through
     * QuarkAccountRepository before the app starts. It also grants POST_NOTIFICATIONS, then
     * returns the seed for its share link and code.
     */
    private fun signInQuark() = drives.quark.addAccount("alice").also { seeded ->
        runBlocking { QuarkAccountRepository(AppDatabase.get(app).quarkAccountDao(), QuarkApi()).login(seeded.credential) }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of throwing when nothing matches, so shown
     * works as a poll condition.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits up to 15 seconds; waitUntil throws a timeout error if the text never appears.
     */
    private fun await(text: String) = compose.waitUntil(15_000) { shown(text) }
    /**
     * Clicks the first match, because the same text can appear in several nodes.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    @Test
    fun newerVersionOnTheHubShowsTheForcedUpdatePage() {
        // The hub reports 1.0.3 with code 4, above the 1.0.2 and 3 that launch passes otherwise.
        // The text 网盘 must then stay hidden behind the update page.
        launch("1.0.3", 4)
        await("下载并安装最新版本")
        assertFalse(shown("网盘"))
    }

    @Test
    fun barSwitchesTabsSnackbarShowsAndBatteryGuideComesOnce() {
        // keepDownloadWhenLocked on, plus a task row already stored with status 2, is the state in
        // which the battery guide 建议开启电池白名单 is awaited.
        SettingsRepository(app).keepDownloadWhenLocked = true
        runBlocking { tasks.insert(DownloadTaskEntity(url = "http://127.0.0.1:9/a", fileName = "a.bin", status = 2)) }
        launch()
        await("建议开启电池白名单")
        click("暂不")
        // A second row added after dismissing the guide with 暂不. The download tab shows b.bin, and
        // the guide must not come back.
        runBlocking { tasks.insert(DownloadTaskEntity(url = "http://127.0.0.1:9/b", fileName = "b.bin", status = 2)) }
        click("下载")
        await("b.bin")
        assertFalse(shown("建议开启电池白名单"))
        click("设置")
        await("下载线程数")
        // Posts a message from outside the UI to check that the snackbar host on the settings tab
        // displays it.
        SnackbarController.show("测试消息")
        await("测试消息")
    }

    @Test
    @Config(qualifiers = "w860dp-h400dp-land")
    fun railSwitchesTabsInLandscape() {
        launch()
        await("解析分享链接")
        click("设置")
        await("下载线程数")
    }

    @Test
    fun resolveTabRejectsBadLinksBrowsesAShareAndDownloadsIntoTheDownloadTab() {
        val seeded = signInQuark()
        val scenario = launch(withHub = false)
        await("解析分享链接")
        // Text without any link must be rejected with 无法识别的分享链接 before the real link is typed.
        resolve("没有链接的文字")
        await("无法识别的分享链接")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("${seeded.shareLink} 提取码：${seeded.code}")
        // Turned to landscape with the link typed: the same activity goes on, and the link stays.
        var portrait: MainActivity? = null
        scenario.onActivity { portrait = it }
        RuntimeEnvironment.setQualifiers("+land")
        scenario.onActivity { assertSame(portrait, it) }
        // Nothing is typed here, so pressing 解析 resolves the link still in the field, proving the
        // text survived the configuration change.
        resolve("")
        await("视频.mp4")
        compose.onAllNodesWithText("资料").onLast().performClick() // the first is the share's title
        await("说明.txt")
        // 返回 is the back button's content description; going back must show the share root again.
        compose.onNodeWithContentDescription("返回").performClick()
        await("视频.mp4")
        RuntimeEnvironment.setQualifiers("+night") // dark mode comes on: still the same activity
        scenario.onActivity { assertSame(portrait, it) }
        // Recreated all the same, and notifications are off: the new activity asks for them.
        scenario.recreate()
        // Denied after recreation and before the download click, so the new activity finds the
        // permission missing and asks for it.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        await("视频.mp4")
        click("全选")
        click("下载（2）")
        var asked: PermissionsRequest? = null
        // Polls the activity's shadow until a permission request is recorded; waitForIdle first
        // lets pending compose work run.
        compose.waitUntil(15_000) { compose.waitForIdle(); scenario.onActivity { asked = shadowOf(it).lastRequestedPermission }; asked != null }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Robolectric doesn't answer the request on its own, so the test grants the permission and
        // calls onRequestPermissionsResult with the recorded request code and permissions.
        scenario.onActivity { it.onRequestPermissionsResult(asked!!.requestCode, asked!!.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        await("全部暂停")
        await("说明.txt")
        assertEquals(3, runBlocking { tasks.observeAll().first() }.size) // 资料's two files and 视频.mp4
        // All three finish, and the service's notification goes, before the stand-ins close.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            // Each poll takes one snapshot of the rows with observeAll().first() and also checks
            // the notification manager's shadow.
            runBlocking { tasks.observeAll().first() }.all { it.status == 3 } && notifications.allNotifications.isEmpty()
        }
    }

    @Test
    fun shareDownloadAsksForTheCodeTheHubRefusesItAndCancelAddsNoTask() {
        val seeded = signInQuark()
        // Launched with a hub this time, so the download has to pass the 下载验证 dialog.
        launch()
        await("解析分享链接")
        resolve("${seeded.shareLink} 提取码：${seeded.code}")
        await("视频.mp4")
        click("全选")
        click("下载（2）")
        await("下载验证")
        // ABCD-1234 is a code the hub refuses with 卡密无效或已过期.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("ABCD-1234")
        click("继续下载")
        await("卡密无效或已过期")
        click("取消")
        compose.waitUntil(15_000) { !shown("下载验证") }
        // After cancelling, no row may remain with status 0 or 1.
        assertTrue(runBlocking { tasks.byStatus(0) + tasks.byStatus(1) }.isEmpty())
        // Cancelling must also remove the galtedex_tmp_ folder from the Quark drive tree. The poll
        // waits for that cleanup.
        compose.waitUntil(15_000) { compose.waitForIdle(); drives.quark.tree.nodes.values.none { it.name.startsWith("galtedex_tmp_") } }
    }
}
