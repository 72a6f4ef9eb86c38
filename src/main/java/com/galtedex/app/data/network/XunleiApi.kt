package com.galtedex.app.data.network

import com.galtedex.app.data.db.XunleiAccountEntity
import com.galtedex.app.data.network.model.DownloadItem
import com.galtedex.app.data.network.model.DriveQuota
import com.galtedex.app.data.network.model.ShareFile
import com.galtedex.app.data.network.model.ShareSession
import com.galtedex.app.data.network.model.expand
import com.galtedex.app.data.network.model.shareText
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** The credentials of a Xunlei call, read at call time; [refresh] renews the tokens after a 401. */
class XunleiAuth(
    val token: suspend () -> String?,
    val deviceId: suspend () -> String?,
    val captchaToken: suspend () -> String?,
    val refresh: (suspend () -> Pair<String, String>?)? = null,
)

/**
 * Xunlei drive's web API (settings `galtedex.xunlei.api` for the drive, `galtedex.xunlei.user` for sign-in):
 * bearer token, device id and captcha token on every call.
 */
class XunleiApi {
    /** Renews (access, refresh) tokens after a 401 for calls whose [XunleiAuth] has no refresh of its own. */
    var refreshTokenProvider: (suspend (deviceId: String) -> Pair<String, String>?)? = null

    private val api get() = baseUrl("xunlei.api", "https://api-pan.xunlei.com")
    private val user get() = baseUrl("xunlei.user", "https://xluser-ssl.xunlei.com")

    private suspend fun drive(auth: XunleiAuth, path: String, vararg q: Pair<String, Any>, body: JSONObject? = null, method: String? = null): JSONObject {
        val dev = auth.deviceId()
        val token = auth.token()
        if (dev == null || token.isNullOrBlank()) throw IOException(LOGIN)
        suspend fun send(t: String) = httpJson(
            url(api, path, *q),
            mapOf("Authorization" to "Bearer $t", "x-device-id" to dev, "x-captcha-token" to auth.captchaToken().orEmpty(), "x-client-id" to CLIENT_ID),
            body, method ?: if (body == null) "GET" else "POST",
        )
        var (code, j) = send(token)
        if (code == 401) {
            val renewed = (auth.refresh ?: refreshTokenProvider?.let { p -> { p(dev) } })?.invoke() ?: throw IOException(GONE)
            send(renewed.first).let { code = it.first; j = it.second }
        }
        if (code == 401) throw IOException(GONE)
        if (code !in 200..299) throw IOException(j.optString("error_description").ifEmpty { "迅雷请求失败（$code）" })
        return j
    }

    private suspend fun auth(path: String, body: JSONObject, deviceId: String): JSONObject {
        val (code, j) = httpJson(url(user, path), mapOf("x-device-id" to deviceId, "x-client-id" to CLIENT_ID), body.put("client_id", CLIENT_ID))
        if (code !in 200..299) throw IOException(j.optString("error_description").ifEmpty { "迅雷登录失败（$code）" })
        return j
    }

    /** A captcha token for signing in as [username], and the verify page URL when the service asks for a check first. */
    suspend fun captchaInit(username: String, deviceId: String): Pair<String, String?> {
        val body = JSONObject().put("action", "POST:/v1/auth/signin").put("device_id", deviceId).put("meta", JSONObject().put("username", username))
        val j = auth("/v1/shield/captcha/init", body, deviceId)
        return j.getString("captcha_token") to j.optString("url").ifEmpty { null }
    }

    suspend fun signIn(username: String, password: String, captchaToken: String, deviceId: String): XunleiAccountEntity {
        val body = JSONObject().put("username", username).put("password", password).put("captcha_token", captchaToken)
        val j = auth("/v1/auth/signin", body, deviceId)
        return XunleiAccountEntity(0, username, j.getString("access_token"), j.getString("refresh_token"), deviceId, captchaToken, j.optString("sub"))
    }

    /** New (access, refresh) tokens; null when the refresh token is refused. */
    suspend fun refreshToken(refreshToken: String, deviceId: String): Pair<String, String>? = runCatching {
        val j = auth("/v1/auth/token", JSONObject().put("grant_type", "refresh_token").put("refresh_token", refreshToken), deviceId)
        j.getString("access_token") to j.getString("refresh_token")
    }.getOrNull()

    private fun files(j: JSONObject) = j.getJSONArray("files").objects().map {
        ShareFile(it.getString("id"), it.getString("name"), it.optString("kind") == "drive#folder", it.optString("size").toLongOrNull() ?: 0)
    }

    private suspend fun pages(auth: XunleiAuth, path: String, vararg q: Pair<String, Any>): List<ShareFile> {
        val out = mutableListOf<ShareFile>()
        var page = ""
        do {
            val j = drive(auth, path, *q, "limit" to 100, "page_token" to page)
            out += files(j)
            page = j.optString("next_page_token")
        } while (page.isNotEmpty())
        return out
    }

    suspend fun shareOpen(auth: XunleiAuth, share: ParsedShare): ShareSession {
        val j = drive(auth, "/drive/v1/share", "share_id" to share.shareId, "pass_code" to share.pwd.orEmpty(), "limit" to 100, "thumbnail_size" to "SIZE_SMALL")
        when (j.optString("share_status")) {
            "OK" -> return ShareSession(share, j.optString("pass_code_token"), j.optString("title"), "")
            "PASS_CODE_EMPTY", "PASS_CODE_ERROR" -> throw IOException("提取码错误")
            else -> throw IOException("分享不存在或已失效")
        }
    }

    suspend fun shareList(auth: XunleiAuth, s: ShareSession, parentId: String): List<ShareFile> = pages(
        auth, "/drive/v1/share/detail", "share_id" to s.share.shareId, "parent_id" to parentId, "pass_code_token" to s.token,
    )

    suspend fun shareDownloads(auth: XunleiAuth, s: ShareSession, files: List<ShareFile>): List<DownloadItem> =
        expand(files) { shareList(auth, s, it.fid) }.map { (f, name) ->
            val info = drive(auth, "/drive/v1/share/file_info", "share_id" to s.share.shareId, "file_id" to f.fid, "pass_code_token" to s.token)
            DownloadItem(info.getJSONObject("file_info").getString("web_content_link"), name, emptyMap())
        }

    suspend fun saveShare(auth: XunleiAuth, s: ShareSession, files: List<ShareFile>, toParentId: String) {
        drive(
            auth, "/drive/v1/share/restore",
            body = JSONObject().put("parent_id", toParentId).put("share_id", s.share.shareId).put("pass_code_token", s.token)
                .put("file_ids", JSONArray(files.map { it.fid })).put("ancestor_ids", JSONArray()).put("specify_parent_id", true),
        )
    }

    suspend fun list(auth: XunleiAuth, parentId: String): List<ShareFile> =
        pages(auth, "/drive/v1/files", "parent_id" to parentId, "filters" to """{"trashed":{"eq":false}}""")

    suspend fun move(auth: XunleiAuth, ids: List<String>, toParentId: String) {
        drive(auth, "/drive/v1/files:batchMove", body = JSONObject().put("ids", JSONArray(ids)).put("to", JSONObject().put("parent_id", toParentId)))
    }

    suspend fun rename(auth: XunleiAuth, id: String, name: String) {
        drive(auth, "/drive/v1/files/$id", body = JSONObject().put("name", name), method = "PATCH")
    }

    suspend fun delete(auth: XunleiAuth, ids: List<String>) {
        drive(auth, "/drive/v1/files:batchTrash", body = JSONObject().put("ids", JSONArray(ids)))
    }

    /** Shares [ids]; the text to hand out (link and extraction code). */
    suspend fun share(auth: XunleiAuth, ids: List<String>, title: String): String {
        val body = JSONObject().put("file_ids", JSONArray(ids)).put("share_to", "copy").put("title", title)
            .put("restore_limit", "-1").put("expiration_days", "-1")
        val j = drive(auth, "/drive/v1/share", body = body)
        return shareText(j.getString("share_url"), j.optString("pass_code"))
    }

    suspend fun quota(auth: XunleiAuth): DriveQuota {
        val q = drive(auth, "/drive/v1/about").getJSONObject("quota")
        return DriveQuota(q.optString("usage").toLongOrNull() ?: 0, q.optString("limit").toLongOrNull() ?: 0)
    }

    suspend fun downloads(auth: XunleiAuth, files: List<ShareFile>): List<DownloadItem> =
        expand(files) { list(auth, it.fid) }.map { (f, name) ->
            DownloadItem(drive(auth, "/drive/v1/files/${f.fid}", "usage" to "FETCH").getString("web_content_link"), name, emptyMap())
        }

    private companion object {
        const val CLIENT_ID = "Xqp0kJBXWhwaTpB6"
        const val LOGIN = "请先登录迅雷网盘"
        const val GONE = "迅雷登录已失效，请重新登录"
    }
}
