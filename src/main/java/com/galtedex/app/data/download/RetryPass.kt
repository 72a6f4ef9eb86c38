/*
 * Runs one retry round over the missing byte ranges. It starts IO coroutines that pull ranges
 * through a shared index, waits for all of them, and reports whether every range ended OK. The
 * failure reason, downloaded counter and total are passed through to each worker.
 */
package com.galtedex.app.data.download

import com.galtedex.app.data.db.DownloadTaskEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class RetryPass(
    private val missing: List<RetryRange>,
    private val effectiveWorkers: Int,
    private val manager: DownloadManager,
    private val id: Long,
    private val task: DownloadTaskEntity,
    private val headers: Map<String, String>,
    private val failReason: AtomicReference<String?>,
    private val downloaded: AtomicLong,
    private val total: Long,
) {
  suspend operator fun invoke(scope: CoroutineScope): Boolean {
    // Slots stay null for ranges no worker claimed, for example after the task stops, so they
    // count as not OK.
    val retryResults = arrayOfNulls<ChunkResult>(missing.size)
    val retryIdx = AtomicInteger(0)
    // No more workers than ranges: with 3 ranges and 8 workers only 3 start, and an empty list
    // starts none.
    val workers = effectiveWorkers.coerceAtMost(missing.size)
    (0 until workers).map {
      scope.async(Dispatchers.IO) {
        RetryWorkerCoroutine(manager, retryIdx, missing, id, task, headers, retryResults, failReason, downloaded, total)()
      }
    }.awaitAll()

    // With no missing ranges the array is empty and this returns true.
    return retryResults.all { it == ChunkResult.OK }
  }
}
