/*
 * Progress callback for streamed downloads. It throttles each delta, adds it to the shared counter
 * without any cap, and reports 0 as the total.
 */
package com.galtedex.app.data.download

import com.galtedex.app.data.db.DownloadTaskEntity
import java.util.concurrent.atomic.AtomicLong

internal class StreamProgress(
    private val manager: DownloadManager,
    private val downloaded: AtomicLong,
    private val id: Long,
    private val task: DownloadTaskEntity,
) {
  suspend operator fun invoke(delta: Long) {
    manager.speedLimiter.awaitAllow(delta)
    val current = downloaded.addAndGet(delta)
    // Counting still happens when inactive; only the write and notification are skipped.
    if (!manager.isTaskActive()) return
    manager.dao.updateProgress(id, 1, current, 0L)
    manager.notifyProgress(id, task.fileName, current, 0L)
  }
}
