package com.galtedex.app.data.download

import com.galtedex.app.data.db.DownloadTaskEntity
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Semaphore

/** Live figures of a running task: [speed] in bytes/s, [eta] in ms (-1 unknown), [workers] connections. */
data class DownloadStats(val speed: Long, val eta: Long, val workers: Int)

/**
 * Hands out the tail of a file after the main pool, each range half of what is left but at least
 * [minSize], so the last ranges shrink and the workers finish together. The same bounds always
 * give the same ranges, so a resumed task finds its segment files again.
 */
class ElasticAllocator(private var next: Long, private val end: Long, private val minSize: Long) {
    @Synchronized
    fun take(): LongRange? {
        val left = end - next
        if (left <= 0) return null
        val size = if (left <= 2 * minSize) left else maxOf(left / 2, minSize)
        return (next until next + size).also { next += size }
    }
}

/** A byte range start..end (inclusive) and the part file that holds it. */
internal class RetryRange(val start: Long, val end: Long, val file: File) {
    val done: Boolean get() = file.length() == end - start + 1
}

/** Progress callback of a chunk: forwards each byte count to [chunkBytesProgress]. */
internal class ChunkProgress(
    private val manager: DownloadManager,
    private val downloaded: AtomicLong,
    private val total: Long,
    private val speedRecorder: DownloadManager.SpeedRecorder,
    private val id: Long,
    private val task: DownloadTaskEntity,
    private val lastUpdate: AtomicLong,
    private val effectiveWorkers: Int,
) : suspend (Long) -> Unit {
    override suspend fun invoke(bytes: Long) =
        manager.chunkBytesProgress(bytes, downloaded, total, speedRecorder, id, task, lastUpdate, effectiveWorkers)
}

/** One worker of the chunk pool: runs a [ChunkWorkerTask]. */
internal suspend fun DownloadManager.chunkWorker(
    fallback: AtomicBoolean,
    nextIdx: AtomicInteger,
    mainPoolCount: Int,
    sem: Semaphore,
    elasticAllocator: ElasticAllocator,
    elasticResults: ConcurrentHashMap<String, ChunkResult>,
    rangeIgnoredCount: AtomicInteger,
    id: Long,
    failReason: AtomicReference<String?>,
    chunkSize: Long,
    total: Long,
    manager: DownloadManager,
    task: DownloadTaskEntity,
    chunkDir: File,
    headers: Map<String, String>,
    results: Array<ChunkResult>,
    downloaded: AtomicLong,
    speedRecorder: DownloadManager.SpeedRecorder,
    lastUpdate: AtomicLong,
    effectiveWorkers: Int,
) = ChunkWorkerTask(
    fallback, nextIdx, mainPoolCount, sem, elasticAllocator, elasticResults, rangeIgnoredCount, id, failReason,
    chunkSize, total, manager, task, chunkDir, headers, results, downloaded, speedRecorder, lastUpdate, effectiveWorkers,
)()
