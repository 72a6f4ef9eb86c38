/*
 * Worker loop for a retry round. It repeatedly claims the next range index and downloads that
 * range into its file with a progress callback. It then stores the result in that index's own
 * slot, so workers never write the same slot. Only the first failure message from any worker is
 * kept.
 */
package com.galtedex.app.data.download

import com.galtedex.app.data.db.DownloadTaskEntity
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class RetryWorkerCoroutine(
  private val manager: DownloadManager,
  private val retryIdx: AtomicInteger,
  private val missing: List<RetryRange>,
  private val id: Long,
  private val task: DownloadTaskEntity,
  private val headers: Map<String, String>,
  private val retryResults: Array<ChunkResult?>,
  private val failReason: AtomicReference<String?>,
  private val downloaded: AtomicLong,
  private val total: Long,
) {
  suspend operator fun invoke() {
    // 多个协程共享 retryIdx，依次领取待重试的区间
    while (true) {
      // Checked before claiming, so once the task stops the unclaimed slots stay null.
      if (!manager.isTaskActive()) break
      val i = retryIdx.getAndIncrement()
      if (i >= missing.size) break
      val r = missing[i]
      val res = try {
        manager.downloader.downloadChunk(
          taskId = id,
          url = task.url,
          startByte = r.start,
          endByte = r.end,
          targetFile = r.file,
          headers = headers,
          onProgress = RetryChunkProgress(manager, downloaded, total, id, task)::invoke,
        )
      } catch (e: CancellationException) {
        // Cancellation propagates instead of being recorded as a failed range.
        throw e
      } catch (e: Exception) {
        // Any other exception is recorded like a failed chunk result.
        ChunkResult.FAILED
      }
      retryResults[i] = res
      if (res != ChunkResult.OK) {
        // compareAndSet keeps an earlier reason if one is already set.
        failReason.compareAndSet(null, "区间 ${r.start}-${r.end} 重试仍失败")
      }
    }
  }
}
