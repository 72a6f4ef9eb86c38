/*
 * Runs a chunked download's workers in parallel on the IO dispatcher and reports whether every
 * chunk succeeded. It starts effectiveWorkers coroutines, and each one calls chunkWorker with the
 * same shared counters, result array, elastic result map and semaphore. It waits for all of them,
 * then checks the fallback flag before it looks at any chunk result.
 */
package com.galtedex.app.data.download

import com.galtedex.app.data.db.DownloadTaskEntity
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.allChunksOk(
    effectiveWorkers: Int,
    fallback: AtomicBoolean,
    results: Array<ChunkResult>,
    elasticResults: ConcurrentHashMap<String, ChunkResult>,
    nextIdx: AtomicInteger,
    mainPoolCount: Int,
    sem: Semaphore,
    elasticAllocator: ElasticAllocator,
    rangeIgnoredCount: AtomicInteger,
    id: Long,
    failReason: AtomicReference<String?>,
    chunkSize: Long,
    total: Long,
    manager: DownloadManager,
    task: DownloadTaskEntity,
    chunkDir: File,
    headers: Map<String, String>,
    downloaded: AtomicLong,
    speedRecorder: DownloadManager.SpeedRecorder,
    lastUpdate: AtomicLong,
): Boolean {
    // The list index is not passed to chunkWorker, so workers differ only through the shared state
    // they read and update.
    val workers = List(effectiveWorkers) {
        async(Dispatchers.IO) {
            manager.chunkWorker(
                fallback, nextIdx, mainPoolCount,
                sem, elasticAllocator, elasticResults, rangeIgnoredCount, id,
                failReason, chunkSize, total,
                manager, task, chunkDir,
                headers, results, downloaded,
                speedRecorder, lastUpdate,
                effectiveWorkers,
            )
        }
    }
    // If any worker fails, awaitAll rethrows that failure, so the results below are read only
    // after every worker has returned normally.
    workers.awaitAll()
    // A set fallback flag yields false even when every recorded result is OK.
    if (fallback.get()) return false
    // An empty elastic map passes the second check, so with no elastic chunks only the main array
    // decides the result.
    return results.all { it == ChunkResult.OK } &&
        elasticResults.values.all { it == ChunkResult.OK }
}
