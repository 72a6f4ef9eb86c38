/*
 * Progress callback for a retried byte range. Each delta first waits on the shared speed limiter
 * and is then added to the counter that all retry workers share. Progress is written and announced
 * only while the task is active.
 */
package com.galtedex.app.data.download

import com.galtedex.app.data.db.DownloadTaskEntity
import java.util.concurrent.atomic.AtomicLong

internal class RetryChunkProgress(
  private val manager: DownloadManager,
  private val downloaded: AtomicLong,
  private val total: Long,
  private val id: Long,
  private val task: DownloadTaskEntity,
) {
  suspend operator fun invoke(delta: Long) {
    manager.speedLimiter.awaitAllow(delta)
    // 已下载量不超过总大小
    val current = downloaded.addAndGet(delta).coerceAtMost(total)
    // When the task is inactive the counter still grows, but the database write and notification
    // are skipped.
    if (!manager.isTaskActive()) return
    manager.dao.updateProgress(id, 1, current, total)
    manager.notifyProgress(id, task.fileName, current, total)
  }
}
