/*
 * Every public action runs through command, which holds a mutex while it runs the action and then
 * fills free slots, so enqueue, pause, start and remove never interleave with launching.
 * launchTask marks a row running and keeps its job in jobs. However that job ends, its stats are
 * dropped and command runs again, so the next waiting task gets the slot. download probes the
 * size, takes the chunked or the streamed path, merges the parts into the target folder and
 * records status 3. Progress returns through the helper classes to the database, _stats and the
 * service notification.
 */
package com.galtedex.app.data.download

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.format.Formatter
import androidx.documentfile.provider.DocumentFile
import com.galtedex.app.data.db.DownloadTaskDao
import com.galtedex.app.data.db.DownloadTaskEntity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Download queue kept in the database (status 0 waiting, 1 running, 2 paused, 3 done, 4 failed)
 * that runs at most maxConcurrentProvider() tasks. A task probes the size and fetches chunks over
 * several connections (main pool, then elastic ranges), retries missing ranges, or falls back to
 * one stream when the server ignores Range. Part files stay under cacheDir/downloads/<id> until
 * they are merged into the download folder, so a paused or failed task continues where it stopped.
 */
class DownloadManager(
    private val context: Context,
    downloadTaskDao: DownloadTaskDao,
    chunkDownloader: ChunkDownloader,
    private val downloadThreadsProvider: () -> Int,
    private val downloadDirProvider: () -> String,
    private val maxConcurrentProvider: () -> Int,
    speedLimitProvider: () -> Long,
    private val retryCountProvider: () -> Int,
    private val keepWhenLockedProvider: () -> Boolean,
    private val showSpeedInNotificationProvider: () -> Boolean,
    var startGuard: suspend () -> Boolean,
    private val parseCleanup: suspend (String) -> Unit,
) {
    /**
     * Internal, so that helper classes in this package, such as StreamProgress and RetryPass, use
     * this same DAO.
     */
    internal val dao = downloadTaskDao
    internal val downloader = chunkDownloader
    /**
     * One limiter for every caller that goes through this manager, so the cap applies to their
     * combined rate.
     */
    internal val speedLimiter = SpeedLimiter(speedLimitProvider)
    internal val progressThrottle = 256 * 1024L
    /**
     * Keyed by task id; a task's entry is removed in launchTask's finally block when its job ends.
     */
    internal val _stats = MutableStateFlow<Map<Long, DownloadStats>>(emptyMap())
    val stats: StateFlow<Map<Long, DownloadStats>> = _stats
    val tasks: Flow<List<DownloadTaskEntity>> = dao.observeAll()

    /** Asked before writing to the public Download folder below API 29. */
    var storagePermissionProvider: suspend () -> Boolean = StoragePermissionProvider()::invoke

    /**
     * SupervisorJob: a task that fails does not cancel the scope or the other tasks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private val jobs = ConcurrentHashMap<Long, Job>()
    /**
     * One timestamp for all tasks, because they share one notification.
     */
    @Volatile private var lastNotify = 0L

    /** Adds a task after [startGuard] agrees; null (and no task) when it refuses. */
    suspend fun enqueue(url: String, fileName: String, headers: Map<String, String> = emptyMap()): Long? {
        // Checked before the insert, so a refusal leaves no row behind.
        if (!startGuard()) return null
        val id = dao.insert(DownloadTaskEntity(url = url, fileName = fileName, headers = JSONObject(headers).toString()))
        // An empty command only fills free slots, which may start the new task at once.
        command {}
        return id
    }

    fun pause(id: Long) = command {
        // Joining waits for the job's finally block, so jobs and _stats are cleared before the
        // status is rewritten.
        jobs[id]?.cancelAndJoin()
        // Only waiting or running rows become paused. The stored count is the size of the part
        // files, capped at total. A streamed task with total 0 therefore stores 0, because the
        // stream file is excluded and the cap is 0.
        dao.get(id)?.takeIf { it.status <= 1 }?.let { dao.updateProgress(id, 2, partBytes(id).coerceAtMost(it.total), it.total) }
    }

    /** Resumes a paused or failed task: it waits for a free slot. */
    fun start(id: Long) = command {
        // Returns the row to status 0 with the error cleared; the slot filling after the block
        // launches it when a slot is free.
        dao.get(id)?.takeIf { it.status == 2 || it.status == 4 }?.let { dao.updateStatus(id, 0, null) }
    }

    fun remove(id: Long, deleteLocal: Boolean) = command {
        // Cancelled and joined before the row and the part folder are deleted, so no worker is
        // still writing into the folder.
        jobs[id]?.cancelAndJoin()
        val task = dao.get(id)
        dao.delete(id)
        partDir(id).deleteRecursively()
        // localUri is written only when a task completes, so an unfinished task has no output file
        // to delete.
        if (deleteLocal && !task?.localUri.isNullOrBlank()) {
            val uri = Uri.parse(task!!.localUri)
            // file: URIs come from the public Download folder branch of save; any other URI comes
            // from a document tree.
            if (uri.scheme == "file") File(uri.path!!).delete() else DocumentFile.fromSingleUri(context, uri)?.delete()
        }
    }

    internal suspend fun isTaskActive() = currentCoroutineContext().isActive

    internal fun notifyProgress(id: Long, fileName: String, downloaded: Long, total: Long) {
        val now = System.currentTimeMillis()
        // Posts at most once per 500 ms. A call with downloaded at or past total always posts, so
        // the final figure is not dropped.
        if (now - lastNotify < 500 && downloaded < total) return
        lastNotify = now
        // -1 tells the service to show an indeterminate bar; for example, 3 MB of 12 MB gives 25.
        val percent = if (total > 0) (downloaded * 100 / total).toInt() else -1
        var text = if (total > 0) "$percent%" else Formatter.formatFileSize(context, downloaded)
        val speed = _stats.value[id]?.speed
        if (speed != null && showSpeedInNotificationProvider()) text += " · ${Formatter.formatFileSize(context, speed)}/s"
        // The title is the last path segment, so a folder prefix in fileName is not shown.
        DownloadService.update(context, fileName.substringAfterLast('/'), text, percent, keepWhenLockedProvider())
    }

    /** Runs [block] and then starts waiting tasks while slots are free, one command at a time. */
    private fun command(block: suspend () -> Unit) = scope.launch {
        lock.withLock {
            block()
            // Jobs still in the map count as busy. A finishing task removes itself before it calls
            // command, so its slot is free here.
            val free = maxConcurrentProvider() - jobs.size
            // Oldest waiting tasks first, because byStatus orders by id.
            if (free > 0) dao.byStatus(0).take(free).forEach { launchTask(it) }
            // Starts or stops the foreground service according to whether any job remains.
            DownloadService.setActive(context, jobs.isNotEmpty())
        }
    }

    private suspend fun launchTask(task: DownloadTaskEntity) {
        // Marked running while the lock is held, so a later byStatus(0) in the same or the next
        // command does not pick this row again.
        dao.updateStatus(task.id, 1, null)
        // LAZY, so the job is stored in jobs before its body runs; otherwise the body's finally
        // block could run before the store.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                download(task)
            } catch (e: CancellationException) {
                // Cancellation from pause or remove is rethrown, so the row keeps the status those
                // commands write instead of becoming failed.
                throw e
            } catch (e: Exception) {
                dao.updateStatus(task.id, 4, e.message ?: e.javaClass.simpleName)
            } finally {
                _stats.update { it - task.id }
                // The two-argument remove leaves the entry alone when it maps to a different job.
                jobs.remove(task.id, coroutineContext.job)
                // Launches a new command without waiting for it. That command waits for the mutex,
                // so pause, which holds the lock in cancelAndJoin, does not deadlock.
                command {}
            }
        }
        jobs[task.id] = job
        job.start()
    }

    private fun partDir(id: Long) = File(context.cacheDir, "downloads/$id")

    /**
     * Counts chunk part files only. The stream file is left out because downloadStream deletes it
     * and starts again from zero.
     */
    private fun partBytes(id: Long) = partDir(id).listFiles().orEmpty().filter { it.name != STREAM }.sumOf { it.length() }

    private suspend fun download(task: DownloadTaskEntity) = coroutineScope {
        val dir = downloadDirProvider()
        // A blank dir means the public Download folder, which needs storage permission below API
        // 29.
        if (dir.isBlank() && Build.VERSION.SDK_INT < 29 && !storagePermissionProvider()) throw IOException("没有存储权限")
        val json = JSONObject(task.headers)
        // enqueue stored the headers as a flat JSON object; each value is read back as a string.
        val headers = json.keys().asSequence().associateWith { json.getString(it) }
        // At least one connection, even when the setting is 0 or negative.
        val workers = downloadThreadsProvider().coerceAtLeast(1)
        val retries = retryCountProvider()
        val chunkDir = partDir(task.id).apply { mkdirs() }
        val total = probedTotal(this@DownloadManager, task, headers)
        // An unknown size, or one under MIN_MULTI (4 × 256 KiB), goes straight to one stream.
        // chunks can also return null to force the stream.
        val parts = if (total == null || total < MIN_MULTI) null else chunks(task, headers, total, workers, retries, chunkDir)
        val pieces = parts ?: listOf(0L to stream(task, headers, chunkDir))
        // Parts are sorted by start offset, so the elastic segments follow the main pool in file
        // order.
        val (uri, size) = save(task.fileName, dir, pieces.sortedWith(PairFirstComparator()))
        // The row is read again so that fields written during the download are kept; size is the
        // number of bytes merged.
        dao.update(dao.get(task.id)!!.copy(status = 3, downloaded = size, total = size, localUri = uri, error = null))
        // Part files are deleted only after completion is recorded, so a failure before this point
        // can still resume from them.
        chunkDir.deleteRecursively()
        runCatching { parseCleanup(task.url) }
    }

    /** Multi-connection download; the parts in any order, or null when the server ignores Range. */
    private suspend fun CoroutineScope.chunks(
        task: DownloadTaskEntity, headers: Map<String, String>, total: Long, workers: Int, retries: Int, chunkDir: File,
    ): List<Pair<Long, File>>? {
        // The layout depends on the size alone, so a resumed task finds its part files.
        val chunkSize = (total / 16).coerceIn(MIN_CHUNK, MAX_CHUNK)
        // The main pool covers whole chunks in the first 7/8 of the file, and the elastic
        // allocator hands out the rest. For 64 MiB: chunkSize is 4 MiB, (64 − 8) / 4 = 14 chunks
        // cover 56 MiB, and 8 MiB is elastic.
        val mainPoolCount = ((total - total / 8) / chunkSize).toInt()
        val results = Array(mainPoolCount) { ChunkResult.FAILED }
        val elasticResults = ConcurrentHashMap<String, ChunkResult>()
        val fallback = AtomicBoolean(false)
        val failReason = AtomicReference<String?>(null)
        // Bytes already on disk seed the progress counter and the speed recorder, so a resumed
        // task's speed counts only new bytes.
        val have = partBytes(task.id)
        val downloaded = AtomicLong(have)
        // Runs the connection pool. Its result is not read here; completion is judged below from
        // the sizes of the part files.
        allChunksOk(
            workers, fallback, results, elasticResults, AtomicInteger(0), mainPoolCount, Semaphore(workers),
            ElasticAllocator(mainPoolCount * chunkSize, total, MIN_CHUNK / 4), AtomicInteger(0), task.id, failReason,
            chunkSize, total, this@DownloadManager, task, chunkDir, headers, downloaded, SpeedRecorder(have), AtomicLong(have),
        )
        // Some request got a 200 to its range request, so the caller streams the whole file
        // instead.
        if (fallback.get()) return null
        val ranges = List(mainPoolCount) {
            // Main part i covers i × chunkSize up to the next boundary, and minOf clips the end at
            // total.
            RetryRange(it * chunkSize, minOf((it + 1) * chunkSize, total) - 1, File(chunkDir, "part_$it"))
        } + elasticResults.keys.map {
            // Elastic segments are known only from the keys recorded in this run; each key is
            // start_end.
            RetryRange(it.substringBefore('_').toLong(), it.substringAfter('_').toLong(), File(chunkDir, "seg_$it.part"))
        }
        // A range is done when its file length equals its size, so complete parts from an earlier
        // run count as done.
        var missing = ranges.filter { !it.done }
        // Each pass retries only ranges that are still short; with retries set to 0, any gap fails
        // at once.
        repeat(retries) {
            if (missing.isEmpty()) return@repeat
            RetryPass(missing, workers, this@DownloadManager, task.id, task, headers, failReason, downloaded, total)(this)
            missing = missing.filter { !it.done }
        }
        // Uses the reason recorded by a failing chunk, or a generic message when there is none.
        if (missing.isNotEmpty()) throw IOException(failReason.get() ?: "下载失败")
        return ranges.map { it.start to it.file }
    }

    private suspend fun stream(task: DownloadTaskEntity, headers: Map<String, String>, chunkDir: File): File {
        val downloaded = AtomicLong()
        // Reset first, because a stream restarts from byte 0 and earlier progress no longer
        // applies.
        StreamProgressReset(downloaded, this, task.id)()
        val file = File(chunkDir, STREAM)
        downloader.downloadStream(task.url, headers, file, StreamProgress(this, downloaded, task.id, task)::invoke)
        return file
    }

    /** Writes [parts] in order to fileName (which may hold "folder/sub/") in the download folder. */
    private fun save(fileName: String, dir: String, parts: List<Pair<Long, File>>): Pair<String, Long> {
        // Blank segments are dropped, so leading, doubled or trailing slashes do not create empty
        // folders.
        val path = fileName.split('/').filter { it.isNotBlank() }
        val uri: String
        val out: OutputStream
        if (dir.isBlank()) {
            val folder = path.dropLast(1).fold(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ::File)
            folder.mkdirs()
            // On a clash, " (n)" goes before the last extension: "a.tar.gz" becomes "a.tar
            // (1).gz". A name without a dot gets the suffix at its end.
            val base = path.last().substringBeforeLast('.')
            var file = File(folder, path.last())
            var n = 0
            while (file.exists()) file = File(folder, "$base (${++n})" + path.last().removePrefix(base))
            uri = Uri.fromFile(file).toString()
            out = FileOutputStream(file)
        } else {
            // Each folder level reuses a directory of that name or creates one. A null at any
            // level yields null and the IOException below.
            val folder = path.dropLast(1).fold(DocumentFile.fromTreeUri(context, Uri.parse(dir))) { f, name ->
                f?.findFile(name)?.takeIf { it.isDirectory } ?: f?.createDirectory(name)
            }
            val doc = folder?.createFile("application/octet-stream", path.last()) ?: throw IOException("无法写入下载目录")
            uri = doc.uri.toString()
            out = context.contentResolver.openOutputStream(doc.uri) ?: throw IOException("无法写入下载目录")
        }
        // Parts are appended in list order into one output stream.
        out.use { o -> parts.forEach { (_, f) -> f.inputStream().use { it.copyTo(o) } } }
        return uri to parts.sumOf { it.second.length() }
    }

    /** Bytes per second over windows of at least a second; null between samples. */
    class SpeedRecorder(private var lastBytes: Long) {
        private var lastTime = System.nanoTime()

        /**
         * For example, 3 MB more after 1.5 s gives 2 MB/s. A call within a second of the last
         * sample returns null and does not move the window.
         */
        @Synchronized
        fun onBytes(total: Long): Long? {
            val now = System.nanoTime()
            if (now - lastTime < 1_000_000_000L) return null
            return ((total - lastBytes) * 1_000_000_000L / (now - lastTime)).also { lastBytes = total; lastTime = now }
        }
    }

    /** Shared rate cap; the limit (KB/s, 0 = none) is read at each call. */
    class SpeedLimiter(private val limitKbps: () -> Long) {
        private var nextFree = 0L

        /**
         * Reserves time for the bytes, then sleeps until that slot, so concurrent callers queue
         * behind each other. At a 100 KB/s limit, a 64 KiB read reserves 640 ms.
         */
        suspend fun awaitAllow(bytes: Long) {
            val rate = limitKbps() * 1024
            // A limit of 0 or less skips limiting; the reserved nanoseconds are turned into
            // milliseconds for delay.
            if (rate > 0) delay(reserve(bytes * 1_000_000_000L / rate) / 1_000_000)
        }

        @Synchronized
        private fun reserve(costNs: Long): Long {
            val now = System.nanoTime()
            // nextFree never lags behind now, so idle time is not saved up as a burst allowance.
            nextFree = maxOf(nextFree, now) + costNs
            return nextFree - now
        }
    }

    private companion object {
        const val STREAM = "stream"
        const val MIN_CHUNK = 256 * 1024L
        const val MAX_CHUNK = 4 * 1024 * 1024L
        const val MIN_MULTI = 4 * MIN_CHUNK
    }
}
