package com.galtedex.app.data.download

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Outcome of one ranged request. */
enum class ChunkResult { OK, FAILED, RANGE_IGNORED }

/**
 * HTTP side of the download engine; the client comes from [clientProvider] on every request, so an
 * SSL setting change takes effect at once. A cancelled coroutine cancels its call.
 */
class ChunkDownloader(private val clientProvider: () -> OkHttpClient) {

    /** Size from a one-byte ranged GET (Content-Range), or the whole body's length; null if unknown. */
    suspend fun getTotalSize(url: String, headers: Map<String, String>): Long? = fetch(url, headers, "bytes=0-0") { r ->
        if (r.code == 206) r.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
        else r.body?.contentLength()?.takeIf { r.isSuccessful && it >= 0 }
    }

    /**
     * Fetches startByte..endByte into [targetFile]. Bytes already in the file are kept and only the
     * rest is asked for; a complete file returns OK without a request. A 200 answer to the range
     * means the server ignores Range: RANGE_IGNORED, nothing written.
     */
    suspend fun downloadChunk(
        taskId: Long,
        url: String,
        startByte: Long,
        endByte: Long,
        targetFile: File,
        headers: Map<String, String>,
        onProgress: suspend (Long) -> Unit,
    ): ChunkResult {
        val size = endByte - startByte + 1
        if (targetFile.length() > size) targetFile.delete()
        if (targetFile.length() == size) return ChunkResult.OK
        return fetch(url, headers, "bytes=${startByte + targetFile.length()}-$endByte") { r ->
            when (r.code) {
                206 -> {
                    copy(r, targetFile, onProgress)
                    if (targetFile.length() == size) ChunkResult.OK else ChunkResult.FAILED
                }
                200 -> ChunkResult.RANGE_IGNORED
                else -> throw IOException("HTTP ${r.code}")
            }
        }
    }

    /** Fetches the whole body in one stream into [targetFile], replacing what it held. */
    suspend fun downloadStream(url: String, headers: Map<String, String>, targetFile: File, onProgress: suspend (Long) -> Unit) {
        targetFile.delete()
        fetch(url, headers, null) { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            copy(r, targetFile, onProgress)
        }
    }

    private suspend fun <T> fetch(url: String, headers: Map<String, String>, range: String?, block: suspend (Response) -> T): T =
        coroutineScope {
            val request = Request.Builder().url(url).apply {
                headers.forEach { (k, v) -> header(k, v) }
                range?.let { header("Range", it) }
            }.build()
            val call = clientProvider().newCall(request)
            // A blocked read does not see cancellation; cancelling the call ends it.
            val guard = launch { try { awaitCancellation() } finally { call.cancel() } }
            try {
                withContext(Dispatchers.IO) { call.execute().use { block(it) } }
            } finally {
                guard.cancel()
            }
        }

    private suspend fun copy(r: Response, file: File, onProgress: suspend (Long) -> Unit) {
        val buf = ByteArray(64 * 1024)
        r.body!!.byteStream().use { input ->
            FileOutputStream(file, true).use { out ->
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    onProgress(n.toLong())
                }
            }
        }
    }
}
