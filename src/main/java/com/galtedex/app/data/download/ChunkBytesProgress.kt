/*
 * Handles each batch of bytes that a chunk receives. It waits on the speed limiter, then adds the
 * bytes to the shared counter. It then publishes speed and ETA stats, sends a progress
 * notification, and writes progress to the database only after the throttle step.
 */
package com.galtedex.app.data.download

import com.galtedex.app.data.db.DownloadTaskEntity
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.update

internal suspend fun DownloadManager.chunkBytesProgress(
    bytes: Long,
    downloaded: AtomicLong,
    total: Long,
    speedRecorder: DownloadManager.SpeedRecorder,
    id: Long,
    task: DownloadTaskEntity,
    lastUpdate: AtomicLong,
    effectiveWorkers: Int,
) {
    speedLimiter.awaitAllow(bytes)
    // The total is capped at total, so overlapping chunk writes never report more than the file
    // size.
    val totalDownloaded = downloaded.addAndGet(bytes).coerceAtMost(total)
    if (!isTaskActive()) return
    speedRecorder.onBytes(totalDownloaded)?.let { speed ->
        val eta = if (speed > 0) (total - totalDownloaded) * 1000L / speed else -1L
        _stats.update { it + (id to DownloadStats(speed, eta, effectiveWorkers)) }
    }
    notifyProgress(id, task.fileName, totalDownloaded, total)
    // Persist progress only once enough bytes have accumulated, or when the download is complete
    val prev = lastUpdate.get()
    // The compareAndSet lets only one concurrent caller persist a given step. A caller that loses
    // the race skips this write.
    if ((totalDownloaded - prev >= progressThrottle || totalDownloaded >= total) &&
        lastUpdate.compareAndSet(prev, totalDownloaded)
    ) {
        dao.updateProgress(id, 1, totalDownloaded, total)
    }
}
