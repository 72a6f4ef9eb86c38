/*
 * Stand-in for the web API of Quark drive, and of UC drive (the same API family on other hosts with
 * another `pr`), not part of the app: one server answers both the API and the sign-in host. The account
 * info, quota, shares (token, listing, save), the own drive (list, folder, move, rename, delete, share,
 * download URLs) and file bytes with Range, over a DriveTree. Its sign-in page issues a cookie for a
 * known account (`/?user=name`); tests get one from [addAccount].
 */
package com.galtedex.stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class QuarkStub(private val pr: String, shareHost: String) : StubServer() {
    val tree = DriveTree(shareHost)
    private val cookies = ConcurrentHashMap<String, String>()
    private val stokens = ConcurrentHashMap<String, Share>()
    private val tasks = ConcurrentHashMap<String, JSONObject>()

    private fun login(user: String) = "__pus=" + tree.newId().also { cookies[it] = user }

    /** A new account with the sample files and a share; its credential is the cookie. */
    fun addAccount(user: String): Seeded = tree.seed(user, login(user))

    /** Makes the service refuse [cookie] from now on. */
    fun expire(cookie: String) {
        cookies.remove(cookie.substringAfter("__pus="))
    }

    private fun files(nodes: List<Node>) = JSONArray(nodes.map {
        JSONObject().put("fid", it.id).put("file_name", it.name).put("dir", it.isDir).put("file_type", if (it.isDir) 0 else 1)
            .put("size", it.size).put("share_fid_token", "t" + it.id)
    })

    private fun ok(call: Call, data: Any = JSONObject(), meta: JSONObject? = null) =
        call.json(200, JSONObject().put("status", 200).put("code", 0).put("message", "ok").put("data", data).put("metadata", meta))

    private fun fail(call: Call, status: Int, code: Int, message: String) =
        call.json(status, JSONObject().put("status", status).put("code", code).put("message", message))

    private fun task(call: Call, result: JSONObject) {
        val id = tree.newId()
        tasks[id] = result.put("status", 2).put("task_id", id)
        ok(call, JSONObject().put("task_id", id))
    }

    private fun page(call: Call, nodes: List<Node>) {
        val size = call.query["_size"]?.toInt() ?: 50
        val from = ((call.query["_page"]?.toInt() ?: 1) - 1) * size
        ok(call, JSONObject().put("list", files(nodes.drop(from).take(size))), JSONObject().put("_total", nodes.size))
    }

    private fun ids(a: JSONArray) = (0 until a.length()).map { a.getString(it) }

    override fun handle(call: Call) {
        val user = call.header("Cookie").orEmpty().split(';').map { it.trim() }.firstNotNullOfOrNull {
            if (it.startsWith("__pus=")) cookies[it.removePrefix("__pus=")] else null
        }
        val p = call.path
        when {
            p == "/" -> call.send(
                200, "<html><body>登录（stand-in）</body></html>".toByteArray(), "text/html; charset=utf-8",
                call.query["user"]?.takeIf { it in cookies.values }?.let { mapOf("Set-Cookie" to login(it) + "; Path=/") } ?: emptyMap(),
            )
            p == "/account/info" -> call.json(
                200, if (user == null) JSONObject().put("success", false).put("code", "ACCOUNT_NOT_LOGIN").put("data", JSONObject.NULL)
                else JSONObject().put("success", true).put("code", "OK").put("data", JSONObject().put("nickname", user)),
            )
            p.startsWith("/dl/") -> if (user == null) call.send(403, ByteArray(0)) else tree.serve(call, tree.nodes[p.removePrefix("/dl/")])
            call.query["pr"] != pr -> fail(call, 400, 10001, "bad pr")
            p == "/1/clouddrive/share/sharepage/token" -> when (val s = tree.openShare(call.json.getString("pwd_id"), call.json.optString("passcode"))) {
                is Share -> ok(call, JSONObject().put("stoken", tree.newId().also { stokens[it] = s }).put("title", s.roots.first().name))
                "code" -> fail(call, 400, 41008, "提取码不正确")
                else -> fail(call, 404, 41006, "分享不存在")
            }
            p == "/1/clouddrive/share/sharepage/detail" -> {
                val list = stokens[call.query["stoken"]]?.let { tree.shareDir(it, call.query["pdir_fid"].orEmpty()) }
                if (list == null) fail(call, 400, 41010, "分享已失效") else page(call, list)
            }
            user == null -> fail(call, 401, 31001, "require login [guest]")
            else -> own(call, user, p)
        }
    }

    private fun own(call: Call, user: String, p: String) = try {
        owned(call, user, p)
    } catch (e: NoSuchElementException) {
        fail(call, 404, 41011, "文件不存在或已删除")
    }

    private fun owned(call: Call, user: String, p: String) {
        val j = if (call.method == "POST") call.json else JSONObject()
        fun node(id: String) = tree.own(user, id) ?: throw NoSuchElementException(id)
        when (p) {
            "/1/clouddrive/member" -> ok(call, JSONObject().put("use_capacity", tree.used(user)).put("total_capacity", 10L shl 30))
            "/1/clouddrive/task" -> tasks[call.query["task_id"]]?.let { ok(call, it) } ?: fail(call, 404, 32003, "task not found")
            "/1/clouddrive/file/sort" -> page(call, tree.children(node(call.query["pdir_fid"].orEmpty())))
            "/1/clouddrive/file" -> ok(call, JSONObject().put("fid", tree.add(node(j.getString("pdir_fid")), j.getString("file_name")).id))
            "/1/clouddrive/file/rename" -> ok(call, JSONObject().also { node(j.getString("fid")).name = j.getString("file_name") })
            "/1/clouddrive/file/move" -> {
                val to = node(j.getString("to_pdir_fid"))
                ids(j.getJSONArray("filelist")).forEach { node(it).parent = to }
                task(call, JSONObject())
            }
            "/1/clouddrive/file/delete" -> {
                ids(j.getJSONArray("filelist")).forEach { tree.remove(node(it)) }
                task(call, JSONObject())
            }
            "/1/clouddrive/share" -> task(call, JSONObject().put("share_id", tree.share(ids(j.getJSONArray("fid_list")).map(::node)).id))
            "/1/clouddrive/share/password" -> tree.shares[j.getString("share_id")]
                ?.let { ok(call, JSONObject().put("share_url", tree.shareLink(it)).put("passcode", it.code)) } ?: fail(call, 404, 41006, "分享不存在")
            "/1/clouddrive/share/sharepage/save" -> {
                val s = stokens[j.getString("stoken")] ?: return fail(call, 400, 41010, "分享已失效")
                val to = node(j.getString("to_pdir_fid"))
                val tokens = ids(j.getJSONArray("fid_token_list"))
                val copies = ids(j.getJSONArray("fid_list")).mapIndexed { i, id ->
                    val n = tree.shared(s, id)?.takeIf { tokens.getOrNull(i) == "t$id" } ?: throw NoSuchElementException(id)
                    tree.copy(n, to).id
                }
                task(call, JSONObject().put("save_as", JSONObject().put("save_as_top_fids", JSONArray(copies))))
            }
            "/1/clouddrive/file/download" -> {
                val s = if (j.has("stoken")) stokens[j.getString("stoken")] ?: return fail(call, 400, 41010, "分享已失效") else null
                val tokens = if (s != null) ids(j.getJSONArray("fids_token")) else emptyList()
                ok(call, JSONArray(ids(j.getJSONArray("fids")).mapIndexed { i, id ->
                    val n = if (s == null) node(id) else tree.shared(s, id)?.takeIf { tokens.getOrNull(i) == "t$id" } ?: throw NoSuchElementException(id)
                    JSONObject().put("fid", n.id).put("file_name", n.name).put("download_url", "$url/dl/${n.id}")
                }))
            }
            else -> fail(call, 404, 404, "not found")
        }
    }
}
