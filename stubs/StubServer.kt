/*
 * Stand-in plumbing, not part of the app: a tiny HTTP server on 127.0.0.1 (JDK's HttpServer) that
 * the stand-ins of the hub and the drives answer on. Handlers get a Call and answer through it.
 */
package com.galtedex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONObject

class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val body: String by lazy { exchange.requestBody.readBytes().decodeToString() }
    val json: JSONObject by lazy { if (body.isBlank()) JSONObject() else JSONObject(body) }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun send(code: Int, bytes: ByteArray, type: String = "application/json; charset=utf-8", headers: Map<String, String> = emptyMap()) {
        exchange.responseHeaders.add("Content-Type", type)
        headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    fun json(code: Int, value: JSONObject) = send(code, value.toString().toByteArray())
}

/** Serves [handle] on an ephemeral port of 127.0.0.1; [url] is its base URL. */
abstract class StubServer : AutoCloseable {
    protected abstract fun handle(call: Call)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val call = Call(ex)
            try {
                handle(call)
            } catch (e: Exception) {
                runCatching { call.json(500, JSONObject().put("message", e.toString())) }
            }
        }
        start()
    }
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
