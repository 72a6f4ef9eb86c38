/*
 * Runs one download worker over a set of chunks shared with other workers. It first claims
 * main-pool chunk indices from a shared counter, downloads each byte range while holding a permit
 * of the shared semaphore, and stores the outcome in the shared results array. Once the main pool
 * is used up or fallback is raised, it takes leftover ranges from the elastic allocator and stores
 * their outcomes by a "first_last" key. The fallback flag, the RANGE_IGNORED counter and the
 * first-failure message are shared by all workers, so any one worker can stop the loops of the
 * others.
 */
package com.galtedex.app.data.download

import android.util.Log
import com.galtedex.app.data.db.DownloadTaskEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException

/**
 * 分片下载 worker 循环（主池 + 弹性补洞）。worker 先从主池抢一个 idx → 错峰延迟 → acquire sem →
 * downloadChunk → results[idx]；主池抢完或触发 fallback 后转入弹性区间补洞。
 * RANGE_IGNORED 累计三次触发 fallback，失败原因通过共享 [failReason] 的 CAS(null) 记录（首条失败为准）。
 *
 * @param fallback       fallback 标志位（主池与弹性补洞共享同一个 AtomicBoolean）
 * @param nextIdx        主池取号器（getAndIncrement 抢号）
 * @param mainPoolCount  主池分片数
 * @param sem            并发信号量
 * @param elasticAllocator 弹性补洞任务分配器
 * @param elasticResults [key -> ChunkResult]
 * @param rangeIgnoredCount RANGE_IGNORED 累计
 * @param id             下载任务 id
 * @param failReason     首条失败原因（CAS(null)）
 * @param chunkSize      分片大小（字节）
 * @param total          文件总大小（字节）
 * @param manager        DownloadManager
 * @param task           DownloadTaskEntity
 * @param chunkDir       分片文件目录
 * @param headers        请求头
 * @param results        Array<ChunkResult>（主池分片结果）
 * @param downloaded     AtomicLong（累计已下载字节）
 * @param speedRecorder  DownloadManager.SpeedRecorder
 * @param lastUpdate     AtomicLong（上次进度更新时间）
 * @param effectiveWorkers 生效并发数
 */
class ChunkWorkerTask(
    private val fallback: AtomicBoolean,
    private val nextIdx: AtomicInteger,
    private val mainPoolCount: Int,
    private val sem: Semaphore,
    private val elasticAllocator: ElasticAllocator,
    private val elasticResults: ConcurrentHashMap<String, ChunkResult>,
    private val rangeIgnoredCount: AtomicInteger,
    private val id: Long,
    private val failReason: AtomicReference<String?>,
    private val chunkSize: Long,
    private val total: Long,
    private val manager: DownloadManager,
    private val task: DownloadTaskEntity,
    private val chunkDir: File,
    private val headers: Map<String, String>,
    private val results: Array<ChunkResult>,
    private val downloaded: AtomicLong,
    private val speedRecorder: DownloadManager.SpeedRecorder,
    private val lastUpdate: AtomicLong,
    private val effectiveWorkers: Int
) {

    /**
     * The main pool must finish before elastic ranges are taken. If fallback is already set,
     * runElastic returns without taking any range.
     */
    suspend operator fun invoke() {
        runMainPool()
        runElastic()
    }

    /** 主池循环：worker 拉一个 idx → acquire sem → downloadChunk → results[idx] →
     *  RANGE_IGNORED 累计三次触发 fallback。 */
    private suspend fun runMainPool() {
        while (true) {
            if (fallback.get()) break
                // getAndIncrement gives each worker a different index. Indices at or past
                // mainPoolCount are still consumed, but they only end the loop.
                val idx = nextIdx.getAndIncrement()
                if (idx >= mainPoolCount) break

                // 主池错峰起步：idx > 0 的分片在 acquire 之前先延迟 min(idx, 8)×25ms，
                // 把同时建连的请求摊开；idx=0 不延迟。
                if (idx > 0) delay(minOf(idx, 8).toLong() * 25L)

                sem.acquire()
                try {
                    // Rechecked because fallback may have been raised during the delay or while
                    // waiting for a permit. The finally block still releases the permit, and the
                    // loop top then breaks. results[idx] is left unwritten.
                    if (fallback.get()) continue
                    val startByte = idx.toLong() * chunkSize
                    // The end is inclusive and clamped to the last byte. For example, with
                    // total=10000, chunkSize=4000 and idx=2, startByte=8000 and endByte=min(11999,
                    // 9999)=9999.
                    val endByte = minOf(startByte + chunkSize - 1, total - 1)

                    val result = try {
                        val chunkFile = File(chunkDir, "part_$idx")
                        manager.downloader.downloadChunk(
                            id, task.url, startByte, endByte, chunkFile, headers,
                            ChunkProgress(manager, downloaded, total, speedRecorder, id, task, lastUpdate, effectiveWorkers)
                        )
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so it is not recorded as a chunk failure. The
                        // outer finally still releases the permit.
                        throw e
                    } catch (e: Exception) {
                        val msg = e.message ?: e::class.java.simpleName
                        // compareAndSet(null, …) keeps only the first failure message across all
                        // workers. Later failures never overwrite it.
                        failReason.compareAndSet(null,
                            "分片 ${idx + 1}/$mainPoolCount：$msg")
                        ChunkResult.FAILED
                    }
                    results[idx] = result

                    // 处理结果
                    when (result) {
                        ChunkResult.FAILED -> {
                            // This covers FAILED returned without an exception. If the catch
                            // branch already set a message, this call changes nothing.
                            failReason.compareAndSet(null,
                                "分片 ${idx + 1}/$mainPoolCount 下载失败")
                        }
                        ChunkResult.RANGE_IGNORED -> {
                            // The counter is shared with runElastic and with other workers. The
                            // third RANGE_IGNORED anywhere raises fallback, and the compareAndSet
                            // makes only one caller flip it.
                            val count = rangeIgnoredCount.incrementAndGet()
                            Log.w("galtedex-DL",
                                "runTask: id=$id 分片${idx + 1} 检测到服务器忽略Range（累计 $count/${MAX_RANGE_IGNORED_RETRY}）")
                            if (count >= MAX_RANGE_IGNORED_RETRY) {
                                fallback.compareAndSet(false, true)
                            }
                        }
                        else -> { /* 正常 */ }
                    }
                } finally {
                    // The permit is returned on success, on exception and on the continue path, so
                    // other workers are never starved.
                    sem.release()
                }
        }
    }

    /** 弹性区间补洞循环：take → acquire sem → downloadChunk → 写 elasticResults，
     *  区间取完或触发 fallback 后退出；异常或 fallback 时该区间记为 FAILED。 */
    private suspend fun runElastic() {
        while (!fallback.get()) {
            // A null from take means no ranges are left, and this worker stops.
            val range = elasticAllocator.take() ?: break
            // For example, range 100..199 gives key "100_199". The key names both the segment file
            // and the elasticResults entry.
            val key = "${range.first}_${range.last}"
            val result = try {
                sem.acquire()
                try {
                    // If fallback was raised while waiting for the permit, the range is marked
                    // FAILED without a request, and this also records a failure message.
                    if (fallback.get()) {
                        ChunkResult.FAILED
                    } else {
                        manager.downloader.downloadChunk(
                            id, task.url, range.first, range.last,
                            File(chunkDir, "seg_$key.part"), headers,
                            ChunkProgress(manager, downloaded, total, speedRecorder, id, task, lastUpdate, effectiveWorkers)
                        )
                    }
                } finally {
                    sem.release()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ChunkResult.FAILED
            }
            // Every taken range gets an entry, including FAILED ones.
            elasticResults[key] = result
            when (result) {
                ChunkResult.FAILED -> failReason.compareAndSet(null, "弹性区间 ${range.first}-${range.last} 下载失败")
                ChunkResult.RANGE_IGNORED -> {
                    val count = rangeIgnoredCount.incrementAndGet()
                    Log.w("galtedex-DL",
                        "runTask: id=$id 弹性区间 $key 检测到服务器忽略Range（累计 $count/${MAX_RANGE_IGNORED_RETRY}）")
                    if (count >= MAX_RANGE_IGNORED_RETRY) {
                        fallback.compareAndSet(false, true)
                    }
                }
                else -> { /* 正常 */ }
            }
        }
    }

    companion object {
        /**
         * Number of RANGE_IGNORED results, counted over both loops, that switches the whole task
         * to fallback.
         */
        private const val MAX_RANGE_IGNORED_RETRY = 3
    }

}
