package com.galtedex.app.data.download

import com.galtedex.app.data.db.DownloadTaskEntity
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.update

private suspend fun DownloadManager.chunkBytesProgress(
    bytes: Long,
    downloaded: AtomicLong,
    total: Long,
    speedRecorder: DownloadManager.SpeedRecorder,
    id: Long,
    task: DownloadTaskEntity,
    lastUpdate: AtomicLong,
    effectiveWorkers: Int,
) {
    // The limiter wait comes before counting so progress honours the rate cap.
    speedLimiter.awaitAllow(bytes)
    val totalDownloaded = downloaded.addAndGet(bytes).coerceAtMost(total)
    // An inactive task still counts its bytes but publishes nothing.
    if (!isTaskActive()) return
    speedRecorder.onBytes(totalDownloaded)?.let { speed ->
        val eta = if (speed > 0) (total - totalDownloaded) * 1000L / speed else -1L
        _stats.update { it + (id to DownloadStats(speed, eta, effectiveWorkers)) }
    }
    notifyProgress(id, task.fileName, totalDownloaded, total)
    // Persist progress only once enough bytes have accumulated, or when the download is complete
    val prev = lastUpdate.get()
    // Racing callers that lose compareAndSet skip this write.
    if ((totalDownloaded - prev >= progressThrottle || totalDownloaded >= total) &&
        lastUpdate.compareAndSet(prev, totalDownloaded)
    ) {
        dao.updateProgress(id, 1, totalDownloaded, total)
    }
}
