/*
 * Exercises the three drive backends against DriveStubs over real HTTP. It covers share-link
 * parsing and opening shares with right and wrong codes. It checks that download items carry a URL
 * and headers that fetch the seeded bytes. It also runs the own-drive operations move, rename,
 * share, download, delete and quota. Quark resolves through a galtedex_tmp_ folder in the user's
 * drive that cleanupTempDir removes, and UC downloads straight from the share. Xunlei signs in
 * past a captcha page and renews tokens after a 401 through refreshTokenProvider. Each test logs
 * in first, then reads credentials back from the account repositories.
 */
package com.galtedex.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galtedex.app.data.db.AppDatabase
import com.galtedex.app.data.network.HttpClients
import com.galtedex.app.data.network.ParsedShare
import com.galtedex.app.data.network.QuarkApi
import com.galtedex.app.data.network.SharePlatform
import com.galtedex.app.data.network.UCApi
import com.galtedex.app.data.network.XunleiApi
import com.galtedex.app.data.network.XunleiAuth
import com.galtedex.app.data.network.model.DownloadItem
import com.galtedex.app.data.network.model.ShareFile
import com.galtedex.app.data.network.parseShare
import com.galtedex.app.data.repository.QuarkAccountRepository
import com.galtedex.app.data.repository.QuarkResolveRepository
import com.galtedex.app.data.repository.UCAccountRepository
import com.galtedex.app.data.repository.UCResolveRepository
import com.galtedex.app.data.repository.XunleiAccountRepository
import com.galtedex.app.data.repository.XunleiResolveRepository
import com.galtedex.stubs.DriveStubs
import kotlinx.coroutines.runBlocking
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriveRepositoriesTest {
    private val stubs = DriveStubs()
    private val db = AppDatabase.get(ApplicationProvider.getApplicationContext<Application>())

    @After
    fun tearDown() = stubs.close()

    /**
     * Requests an item with the download client and the item's own headers and returns the whole
     * body, so an item whose headers lack a needed cookie or token fails here. body!! fails the
     * test if the response has none.
     */
    private fun fetch(item: DownloadItem): ByteArray = HttpClients.downloadClient()
        .newCall(Request.Builder().url(item.url).headers(item.headers.toHeaders()).build()).execute().use { it.body!!.bytes() }

    /**
     * Looks for a node with that name in the Quark, UC and Xunlei trees, in that order, and
     * returns its seeded bytes. firstNotNullOf throws if no tree has one with data.
     */
    private fun seeded(name: String) = listOf(stubs.quark, stubs.uc).map { it.tree }.plus(stubs.xunlei.tree)
        .firstNotNullOf { tree -> tree.nodes.values.firstOrNull { it.name == name }?.data }

    private fun names(files: List<ShareFile>) = files.map { it.fileName }

    /**
     * Returns the message of whatever the block throws, or null when it completes, so error texts
     * can be compared with assertEquals.
     */
    private suspend fun message(block: suspend () -> Unit) = runCatching { block() }.exceptionOrNull()?.message

    @Test
    fun parsesShareLinksFromPastedText() {
        // The share id and pwd come from the URL path and its ?pwd= query, with the surrounding
        // text ignored.
        assertEquals(ParsedShare("ab12", "x9y8", SharePlatform.XUNLEI), parseShare("链接：https://pan.xunlei.com/s/ab12?pwd=x9y8# 复制打开"))
        // Without a scheme drive.uc.cn is still recognised, and the code comes from the 提取码 label
        // on the next line.
        assertEquals(ParsedShare("c-d_3", "7kq2", SharePlatform.UC), parseShare("「资料」drive.uc.cn/s/c-d_3\n提取码：7kq2"))
        // No code anywhere gives a null pwd.
        assertEquals(ParsedShare("e5", null, SharePlatform.QUARK), parseShare("https://pan.quark.cn/s/e5"))
        // An empty share id yields null even though a code follows.
        assertNull(parseShare("https://pan.quark.cn/s/ 提取码：abcd"))
        // An unknown host yields null too.
        assertNull(parseShare("https://example.com/s/abc"))
    }

    @Test
    fun quarkResolvesThroughTempFolderAndManagesOwnDrive() = runBlocking {
        val seed = stubs.quark.addAccount("alice")
        val api = QuarkApi()
        val accounts = QuarkAccountRepository(db.quarkAccountDao(), api)
        val resolve = QuarkResolveRepository(api)
        accounts.login(seed.credential)
        // Non-null right after login; it becomes null once the stub expires the cookie at the end
        // of the test.
        val cookie = accounts.getFreshCookie()!!

        val share = parseShare("分享给你 ${seed.shareLink} 提取码：${seed.code}")!!
        // A wrong code and an unknown share id fail with distinct messages before any session
        // exists.
        assertEquals("提取码错误", message { resolve.open(share.copy(pwd = "zzzz")) })
        assertEquals("分享不存在或已失效", message { resolve.open(share.copy(shareId = "nope")) })
        val session = resolve.open(share)
        val root = resolve.list(session)
        assertEquals(listOf("资料", "视频.mp4"), names(root))
        assertEquals(listOf("图片", "说明.txt"), names(resolve.list(session, root[0].fid)))

        // Items keep the folder path in fileName, walked depth first: 资料/图片/a.bin, then 资料/说明.txt,
        // then 视频.mp4 from the root.
        val items = resolve.downloads(session, root, cookie)
        assertEquals(listOf("资料/图片/a.bin", "资料/说明.txt", "视频.mp4"), items.map { it.fileName })
        assertArrayEquals(seeded("a.bin"), fetch(items[0]))
        // Downloading a Quark share leaves one galtedex_tmp_ folder in the user's root; single()
        // fails if there are none or several.
        val temp = api.list(cookie, "0").single { it.fileName.startsWith("galtedex_tmp_") }
        // The folder stays through an unrelated URL and through the first two items' URLs. It goes
        // only once the last item's URL is cleaned up, leaving the root as it was.
        resolve.cleanupTempDir("https://elsewhere/file", cookie)
        items.dropLast(1).forEach { resolve.cleanupTempDir(it.url, cookie) }
        assertTrue(temp in api.list(cookie, "0"))
        resolve.cleanupTempDir(items.last().url, cookie)
        assertEquals(listOf("资料", "视频.mp4"), names(api.list(cookie, "0")))

        // Copies the last root entry, 视频.mp4, into the user's root, giving two 视频.mp4 entries. The
        // destructuring takes 资料 and the first of them.
        resolve.save(session, root.takeLast(1), "0", cookie)
        val (docs, video) = api.list(cookie, "0").let { it[0] to it[1] }
        assertEquals(listOf("资料", "视频.mp4", "视频.mp4"), names(api.list(cookie, "0")))
        api.move(cookie, listOf(video.fid), docs.fid)
        api.rename(cookie, video.fid, "电影.mp4")
        assertEquals(listOf("图片", "电影.mp4", "说明.txt"), names(api.list(cookie, docs.fid)))
        // The text share returns must parse as a share link, and opening it lists just the shared
        // file.
        val link = parseShare(api.share(cookie, listOf(video.fid), "电影"))!!
        assertEquals(listOf("电影.mp4"), names(resolve.list(resolve.open(link))))
        assertArrayEquals(seeded("视频.mp4"), fetch(api.downloads(cookie, listOf(video)).single()))
        // Deleting 资料 also removes the moved file inside it, leaving only the copy made by save.
        api.delete(cookie, listOf(docs.fid))
        assertEquals(listOf("视频.mp4"), names(api.list(cookie, "0")))
        assertEquals(300_000L, api.quota(cookie).used)

        // After expire, getFreshCookie gives null, and calls with the old cookie fail with the
        // login message.
        stubs.quark.expire(cookie)
        assertNull(accounts.getFreshCookie())
        assertEquals("请先登录夸克网盘", message { api.list(cookie, "0") })
    }

    @Test
    fun ucDownloadsStraightFromShare() = runBlocking {
        val seed = stubs.uc.addAccount("bob")
        val api = UCApi()
        val accounts = UCAccountRepository(db.ucAccountDao(), api)
        // The downloading account carol is not bob, who owns the share, so the share is fetched
        // with another account's cookie.
        accounts.login(stubs.uc.addAccount("carol").credential)
        val resolve = UCResolveRepository(api)
        val session = resolve.open(parseShare("${seed.shareLink}?pwd=${seed.code}")!!)
        val docs = resolve.list(session).first()
        // take(1) picks 图片 inside 资料, so the item path starts at the listed folder: 图片/a.bin, not
        // 资料/图片/a.bin.
        val items = resolve.downloads(session, resolve.list(session, docs.fid).take(1), accounts.getFreshCookie()!!)
        assertEquals(listOf("图片/a.bin"), items.map { it.fileName })
        assertArrayEquals(seeded("a.bin"), fetch(items[0]))
        // carol's root still holds only its seeded entries, with no galtedex_tmp_ folder, because
        // UC downloads straight from the share.
        assertEquals(listOf("资料", "视频.mp4"), names(api.list(accounts.getFreshCookie()!!, "0")))
    }

    @Test
    fun xunleiSignsInAfterCaptchaResolvesAndRefreshesOn401() = runBlocking {
        val seed = stubs.xunlei.addAccount("dave", "pw1")
        val api = XunleiApi()
        val accounts = XunleiAccountRepository(db.xunleiAccountDao(), api)
        // Returns null without a stored account or refresh token. Otherwise it exchanges the
        // refresh token for a new pair and stores both tokens before returning them.
        val refresher: suspend (String) -> Pair<String, String>? = { deviceId ->
            val acc = accounts.getAccount()
            if (acc == null || acc.refreshToken.isBlank()) null
            else api.refreshToken(acc.refreshToken, deviceId)?.also { (at, rt) -> accounts.updateTokens(at, rt) }
        }
        // Set on the API so its calls can renew tokens after a 401; the resolve repository gets
        // the same logic through tokenRefresher.
        api.refreshTokenProvider = refresher
        // The first login returns a verify URL instead of signing in. Passing passVerifyPage's
        // result finishes it, and a wrong password still fails after the captcha. A null return
        // means signed in.
        val verifyUrl = accounts.login("dave", "pw1")!!
        assertEquals("账号或密码错误", message { accounts.login("dave", "bad", stubs.xunlei.passVerifyPage(verifyUrl)) })
        assertNull(accounts.login("dave", "pw1", stubs.xunlei.passVerifyPage(verifyUrl)))
        val token = accounts.getAccount()!!.accessToken

        val resolve = XunleiResolveRepository(
            xunleiApi = api,
            tokenProvider = { accounts.getAccount()?.accessToken },
            deviceIdProvider = { accounts.getAccount()?.deviceId },
            captchaTokenProvider = { accounts.getAccount()?.captchaToken },
            tokenRefresher = { refresher(accounts.getAccount()!!.deviceId) },
        )
        val share = parseShare("${seed.shareLink}?pwd=${seed.code}")!!
        assertEquals("提取码错误", message { resolve.open(share.copy(pwd = "zzzz")) })
        // Tokens expire before open, and the access token afterwards differs from the old one, so
        // the 401 led to a refresh and a retry.
        stubs.xunlei.expireTokens()
        val session = resolve.open(share)
        assertNotEquals(token, accounts.getAccount()!!.accessToken)
        val root = resolve.list(session)
        assertEquals(listOf("图片", "说明.txt"), names(resolve.list(session, root[0].fid)))
        val items = resolve.downloads(session, root)
        assertEquals(listOf("资料/图片/a.bin", "资料/说明.txt", "视频.mp4"), items.map { it.fileName })
        assertArrayEquals(seeded("a.bin"), fetch(items[0]))

        // XunleiAuth reads each value through its lambda, so after the next expiry the API calls
        // see the refreshed tokens stored by the refresher.
        val auth = XunleiAuth({ accounts.getAccount()?.accessToken }, { accounts.getAccount()?.deviceId }, { accounts.getAccount()?.captchaToken })
        stubs.xunlei.expireTokens()
        val (docs, video) = api.list(auth, "").let { it[0] to it[1] }
        api.move(auth, listOf(video.fid), docs.fid)
        api.rename(auth, video.fid, "电影.mp4")
        assertEquals(listOf("图片", "电影.mp4", "说明.txt"), names(api.list(auth, docs.fid)))
        val link = parseShare(api.share(auth, listOf(video.fid), "电影"))!!
        assertEquals(listOf("电影.mp4"), names(resolve.list(resolve.open(link))))
        assertEquals(300_000L, fetch(api.downloads(auth, listOf(video)).single()).size.toLong())
        api.delete(auth, listOf(docs.fid))
        // Deleting 资料, which now holds the moved file, empties the Xunlei root, and quota then
        // reports 0 used.
        assertEquals(emptyList<String>(), names(api.list(auth, "")))
        assertEquals(0L, api.quota(auth).used)
        accounts.logout()
        // After logout the providers return null, so quota fails with the login message.
        assertEquals("请先登录迅雷网盘", message { api.quota(auth) })
    }
}
