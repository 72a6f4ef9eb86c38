/*
 * Stand-in plumbing, not part of the app: the in-memory drive that the Quark/UC and Xunlei stand-ins
 * share. Accounts own trees of folders and files (bytes in memory); shares with extraction codes;
 * copy/move/rename/delete; quota from the stored bytes; file bytes served with Range.
 */
package com.galtedex.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

class Node(val id: String, var name: String, var parent: Node?, val data: ByteArray?, val owner: String) {
    val isDir get() = data == null
    val size get() = data?.size?.toLong() ?: 0L
}

class Share(val id: String, val code: String, val roots: List<Node>)

/** A seeded account: its credential (cookie or access token), a share of its "资料" folder and "视频.mp4", and that share's code. */
class Seeded(val credential: String, val shareLink: String, val code: String)

class DriveTree(private val shareHost: String) {
    val nodes = ConcurrentHashMap<String, Node>()
    private val roots = ConcurrentHashMap<String, Node>()
    val shares = ConcurrentHashMap<String, Share>()
    private val seq = AtomicLong(1000)

    fun newId() = "f" + seq.incrementAndGet().toString(36) + Random.nextInt(1 shl 20).toString(36)

    fun add(parent: Node, name: String, data: ByteArray? = null): Node =
        Node(newId(), name, parent, data, parent.owner).also { nodes[it.id] = it }

    fun root(owner: String): Node = roots.getOrPut(owner) { Node(newId(), "", null, null, owner) }

    /** [owner]'s node [id] ("0" or "" is the root); null when it is not theirs. */
    fun own(owner: String, id: String): Node? = if (id == "0" || id == "") root(owner) else nodes[id]?.takeIf { it.owner == owner }

    fun children(dir: Node) = nodes.values.filter { it.parent === dir }.sortedWith(compareBy({ !it.isDir }, { it.name }))

    private fun within(n: Node, roots: List<Node>): Boolean = generateSequence(n) { it.parent }.any { it in roots }

    fun share(roots: List<Node>, code: String = List(4) { "abcdefghjkmnpqrstuvwxyz23456789".random() }.joinToString("")) =
        Share("s" + newId(), code, roots).also { shares[it.id] = it }

    fun shareLink(s: Share) = "https://$shareHost/s/${s.id}"

    /** The share [id] when [code] opens it; "code" when the code is wrong, "missing" when there is no such share. */
    fun openShare(id: String, code: String): Any = shares[id]?.let { if (it.code == code) it else "code" } ?: "missing"

    fun shareDir(s: Share, dirId: String): List<Node>? =
        if (dirId == "0" || dirId == "") s.roots else nodes[dirId]?.takeIf { it.isDir && within(it, s.roots) }?.let(::children)

    fun shared(s: Share, id: String): Node? = nodes[id]?.takeIf { within(it, s.roots) }

    fun copy(n: Node, to: Node): Node = add(to, n.name, n.data).also { c -> if (n.isDir) children(n).forEach { copy(it, c) } }

    fun remove(n: Node) {
        children(n).forEach(::remove)
        nodes.remove(n.id)
    }

    fun used(owner: String) = nodes.values.filter { it.owner == owner }.sumOf { it.size }

    /** Gives [owner] the sample tree 资料/{说明.txt, 图片/a.bin}, 视频.mp4 and shares 资料 and 视频.mp4 with a code. */
    fun seed(owner: String, credential: String): Seeded {
        val root = root(owner)
        val docs = add(root, "资料")
        add(docs, "说明.txt", "共享资料说明\n".repeat(50).toByteArray())
        add(add(docs, "图片"), "a.bin", Random(1).nextBytes(200_000))
        val video = add(root, "视频.mp4", Random(2).nextBytes(300_000))
        val s = share(listOf(docs, video))
        return Seeded(credential, shareLink(s), s.code)
    }

    /** Serves [n]'s bytes, a single "bytes=a-b" Range as 206 with Content-Range. */
    fun serve(call: Call, n: Node?) {
        val data = n?.data ?: return call.send(404, ByteArray(0))
        val m = Regex("""bytes=(\d*)-(\d*)""").find(call.header("Range").orEmpty())
        val len = data.size.toLong()
        if (m == null) return call.sendBytes(200, data, mapOf())
        val (a, b) = m.destructured
        val start = if (a.isEmpty()) len - b.toLong() else a.toLong()
        val end = if (a.isEmpty() || b.isEmpty()) len - 1 else minOf(b.toLong(), len - 1)
        if (start !in 0..end) return call.send(416, ByteArray(0), headers = mapOf("Content-Range" to "bytes */$len"))
        call.sendBytes(206, data.copyOfRange(start.toInt(), end.toInt() + 1), mapOf("Content-Range" to "bytes $start-$end/$len"))
    }

    private fun Call.sendBytes(code: Int, bytes: ByteArray, headers: Map<String, String>) {
        val h = headers + ("Accept-Ranges" to "bytes")
        if (method == "HEAD") {
            exchange.responseHeaders.add("Content-Length", bytes.size.toString())
            send(code, ByteArray(0), "application/octet-stream", h)
        } else send(code, bytes, "application/octet-stream", h)
    }
}
