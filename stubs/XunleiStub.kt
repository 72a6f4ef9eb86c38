/*
 * Stand-in for Xunlei drive's web API and its sign-in service, not part of the app: one server answers
 * both hosts. Sign-in with account and password asks a new device for a captcha check once (a verify
 * page that redirects to the app's callback with a captcha token); bearer tokens, 401 once an access
 * token is expired ([expireTokens]) and refresh tokens. The drive (list, move, rename, trash, share,
 * quota, download links), shares by code (open, list, file links, restore) and bytes with Range, over a
 * DriveTree.
 */
package com.galtedex.stubs

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class XunleiStub : StubServer() {
    val tree = DriveTree("pan.xunlei.com")
    private val passwords = ConcurrentHashMap<String, String>()
    private val verified = ConcurrentHashMap.newKeySet<String>()
    private val captchas = ConcurrentHashMap.newKeySet<String>()
    private val access = ConcurrentHashMap<String, String>()
    private val refresh = ConcurrentHashMap<String, String>()
    private val passTokens = ConcurrentHashMap<String, Share>()

    /** A new account with the sample files and a share; its credential is the [password]. */
    fun addAccount(user: String, password: String): Seeded = tree.seed(user, password).also { passwords[user] = password }

    /** Expires every access token: the next drive call answers 401. */
    fun expireTokens() = access.clear()

    /** Plays the user passing the verify page at [verifyUrl]; the captcha token of its callback. */
    fun passVerifyPage(verifyUrl: String): String {
        val c = URL(verifyUrl).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return c.getHeaderField("Location").substringAfter("captcha_token=").also { c.disconnect() }
    }

    private fun captcha(device: String) = ("ck." + tree.newId()).also { if (device in verified) captchas += it }

    private fun tokens(call: Call, user: String) {
        val at = "at." + tree.newId()
        val rt = "rt." + tree.newId()
        access[at] = user
        refresh[rt] = user
        call.json(200, JSONObject().put("access_token", at).put("refresh_token", rt).put("token_type", "Bearer").put("expires_in", 7200).put("sub", "u-$user"))
    }

    private fun err(call: Call, code: Int, error: String, text: String) =
        call.json(code, JSONObject().put("error", error).put("error_description", text))

    private fun file(n: Node) = JSONObject().put("id", n.id).put("name", n.name).put("kind", if (n.isDir) "drive#folder" else "drive#file")
        .put("size", n.size.toString())

    private fun files(call: Call, nodes: List<Node>, extra: JSONObject = JSONObject()) {
        val size = call.query["limit"]?.toInt() ?: 100
        val from = call.query["page_token"]?.toIntOrNull() ?: 0
        val next = if (from + size < nodes.size) (from + size).toString() else ""
        call.json(200, extra.put("files", JSONArray(nodes.drop(from).take(size).map(::file))).put("next_page_token", next))
    }

    private fun ids(a: JSONArray) = (0 until a.length()).map { a.getString(it) }

    override fun handle(call: Call) {
        val p = call.path
        val j = if (call.method == "GET") JSONObject() else call.json
        when (p) {
            "/v1/shield/captcha/init" -> {
                val device = j.getString("device_id")
                val out = JSONObject().put("captcha_token", captcha(device)).put("expires_in", 300)
                if (device !in verified) out.put("url", "$url/captcha/verify?device=$device")
                return call.json(200, out)
            }
            "/captcha/verify" -> {
                val device = call.query["device"].orEmpty().also { verified += it }
                val location = "xlaccsdk01://xbase.cloud/callback?state=&captcha_token=" + captcha(device)
                return call.send(302, ByteArray(0), "text/html", mapOf("Location" to location))
            }
            "/v1/auth/signin" -> return when {
                !captchas.remove(j.optString("captcha_token")) -> err(call, 400, "captcha_invalid", "请先完成人机验证")
                passwords[j.optString("username")] != j.optString("password") -> err(call, 400, "invalid_grant", "账号或密码错误")
                else -> tokens(call, j.getString("username"))
            }
            "/v1/auth/token" -> return refresh.remove(j.optString("refresh_token"))?.let { tokens(call, it) }
                ?: err(call, 400, "invalid_grant", "刷新令牌无效")
        }
        if (p.startsWith("/dl/")) return tree.serve(call, tree.nodes[p.removePrefix("/dl/")])
        val user = access[call.header("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: return call.json(401, JSONObject().put("error", "unauthenticated").put("error_code", 16))
        try {
            drive(call, user, p, j)
        } catch (e: NoSuchElementException) {
            err(call, 404, "file_not_found", "文件不存在或已删除")
        }
    }

    private fun drive(call: Call, user: String, p: String, j: JSONObject) {
        fun node(id: String) = tree.own(user, id) ?: throw NoSuchElementException(id)
        val q = call.query
        val share = passTokens[q["pass_code_token"] ?: j.optString("pass_code_token")]
        fun shared(id: String) = share?.let { tree.shared(it, id) } ?: throw NoSuchElementException(id)
        when {
            p == "/drive/v1/files" -> files(call, tree.children(node(q["parent_id"].orEmpty())))
            p == "/drive/v1/files:batchMove" -> {
                val to = node(j.getJSONObject("to").getString("parent_id"))
                ids(j.getJSONArray("ids")).forEach { node(it).parent = to }
                call.json(200, JSONObject())
            }
            p == "/drive/v1/files:batchTrash" -> call.json(200, JSONObject().also { ids(j.getJSONArray("ids")).forEach { tree.remove(node(it)) } })
            p.startsWith("/drive/v1/files/") -> {
                val n = node(p.removePrefix("/drive/v1/files/"))
                if (call.method == "PATCH") n.name = j.getString("name")
                call.json(200, file(n).put("web_content_link", "$url/dl/${n.id}"))
            }
            // The quota limit is a fixed 6 TiB (6 shl 40 bytes) for every account in this stub;
            // the real drive reports each account's own limit.
            p == "/drive/v1/about" -> call.json(200, JSONObject().put("quota", JSONObject().put("limit", (6L shl 40).toString()).put("usage", tree.used(user).toString())))
            p == "/drive/v1/share" && call.method == "POST" -> {
                val s = tree.share(ids(j.getJSONArray("file_ids")).map(::node))
                call.json(200, JSONObject().put("share_id", s.id).put("share_url", tree.shareLink(s)).put("pass_code", s.code))
            }
            p == "/drive/v1/share" -> when (val s = tree.openShare(q["share_id"].orEmpty(), q["pass_code"].orEmpty())) {
                is Share -> {
                    val token = "pc." + tree.newId().also { passTokens["pc.$it"] = s }
                    files(call, s.roots, JSONObject().put("share_status", "OK").put("pass_code_token", token).put("title", s.roots.first().name))
                }
                "code" -> call.json(200, JSONObject().put("share_status", if (q["pass_code"].isNullOrEmpty()) "PASS_CODE_EMPTY" else "PASS_CODE_ERROR"))
                else -> call.json(200, JSONObject().put("share_status", "NOT_FOUND"))
            }
            share == null -> err(call, 403, "permission_denied", "分享已失效")
            p == "/drive/v1/share/detail" -> files(call, tree.shareDir(share, q["parent_id"].orEmpty()) ?: throw NoSuchElementException())
            p == "/drive/v1/share/file_info" -> call.json(
                200, JSONObject().put("file_info", file(shared(q["file_id"].orEmpty())).put("web_content_link", "$url/dl/${q["file_id"]}")),
            )
            p == "/drive/v1/share/restore" -> {
                val to = node(j.getString("parent_id"))
                ids(j.getJSONArray("file_ids")).forEach { tree.copy(shared(it), to) }
                call.json(200, JSONObject().put("restore_status", "RESTORE_COMPLETE"))
            }
            else -> err(call, 404, "not_found", "not found")
        }
    }
}
