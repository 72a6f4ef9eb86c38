/*
 * Sets the shared stream counter to zero; the stored progress is reset only while the task is
 * active.
 */
package com.galtedex.app.data.download

import java.util.concurrent.atomic.AtomicLong

internal class StreamProgressReset(
    private val downloaded: AtomicLong,
    private val manager: DownloadManager,
    private val id: Long,
) {
  suspend operator fun invoke() {
    downloaded.set(0L)
    if (manager.isTaskActive()) {
      manager.dao.updateProgress(id, 1, 0L, 0L)
    }
  }
}
