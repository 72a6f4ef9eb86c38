/*
 * Runs DownloadManager through DownloadViewModel against FileHost, a local server holding
 * 1,500,000 seeded random bytes. The tests check that ranged, range-ignoring and failing servers
 * all produce identical files. They check that pause then resume re-requests only missing bytes,
 * and that one download slot queues the second task. They also check that remove deletes the file
 * only with deleteLocal. FileHost records every Range header and can hold requests beyond the
 * first two chunks on a latch, freezing a download midway. Progress is read from vm.tasks while
 * awaitMain pumps the main looper.
 */
package com.galtedex.app.data.download

import com.galtedex.app.resetDatabase
import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.galtedex.app.awaitMain
import com.galtedex.app.data.db.AppDatabase
import com.galtedex.app.data.network.HttpClients
import com.galtedex.app.data.prefs.SettingsRepository
import com.galtedex.app.ui.viewmodel.DownloadViewModel
import com.galtedex.stubs.Call
import com.galtedex.stubs.StubServer
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Serves [data] with Range on /ok, without it on /plain, and a 500 once per odd chunk on /flaky. */
private class FileHost(val data: ByteArray) : StubServer() {
    /**
     * Every Range header received, in arrival order. The pause test sums the ones sent after
     * resume.
     */
    val ranges = CopyOnWriteArrayList<String>()
    /**
     * Requests that blocked on the gate; a non-zero count tells a test a download is underway and
     * held.
     */
    val held = AtomicInteger()
    /**
     * Volatile because server threads read it while the test thread sets and clears it.
     */
    @Volatile var gate: CountDownLatch? = null
    /**
     * Start offsets that have already been answered with one 500, so each odd chunk fails only on
     * its first request.
     */
    private val failed = ConcurrentHashMap.newKeySet<Long>()

    /**
     * Clears gate before counting down, so requests arriving later no longer wait and held ones go
     * on. It does nothing when no gate is set.
     */
    fun release() = gate.also { gate = null }?.countDown()

    override fun handle(call: Call) {
        val range = call.header("Range")
        if (range != null) ranges += range
        // Parses bytes=a-b into two offsets; without Range the whole file 0..size-1 is assumed.
        // For example, bytes=262144-524287 gives from 262144 and to 524287.
        val (from, to) = range?.removePrefix("bytes=")?.split('-')?.map { it.toLong() } ?: listOf(0L, data.size - 1L)
        // An odd chunk index fails once: from 262144 gives 262144/262144 = 1, so the first request
        // gets 500 and add returns false on the retry.
        if (call.path == "/flaky" && (from / CHUNK) % 2 == 1L && failed.add(from)) return call.send(500, ByteArray(0))
        // Ranges past the first two chunks wait while the gate is closed.
        if (from >= 2 * CHUNK) gate?.let { held.incrementAndGet(); it.await() }
        // /plain ignores Range and returns 200 with the full body, as does any request without
        // Range.
        if (range == null || call.path == "/plain") return call.send(200, data, "application/octet-stream")
        // to is inclusive, hence +1: a chunk from 0 to 262143 returns 262144 bytes.
        val body = data.copyOfRange(from.toInt(), to.toInt() + 1)
        call.send(206, body, "application/octet-stream", mapOf("Content-Range" to "bytes $from-$to/${data.size}"))
    }

    companion object { const val CHUNK = 256 * 1024L }
}

@RunWith(RobolectricTestRunner::class)
class DownloadEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val settings = SettingsRepository(app)
    /**
     * Seed 7 gives the same bytes every run: five full 262144-byte chunks plus 189,280 bytes, six
     * chunks in all.
     */
    private val host = FileHost(Random(7).nextBytes(1_500_000))
    private lateinit var vm: DownloadViewModel

    /**
     * startGuard lets every enqueue through unless a test passes another, and parseCleanup does
     * nothing here.
     */
    private fun manager(startGuard: suspend () -> Boolean = { true }) = DownloadManager(
        context = app,
        downloadTaskDao = AppDatabase.get(app).downloadTaskDao(),
        chunkDownloader = ChunkDownloader { HttpClients.downloadClient() },
        downloadThreadsProvider = { settings.downloadThreads },
        downloadDirProvider = { settings.downloadDirUri },
        maxConcurrentProvider = { settings.maxConcurrentDownloads },
        speedLimitProvider = { settings.downloadSpeedLimit },
        retryCountProvider = { settings.downloadRetryCount },
        keepWhenLockedProvider = { settings.keepDownloadWhenLocked },
        showSpeedInNotificationProvider = { settings.notificationShowSpeed },
        startGuard = startGuard,
        parseCleanup = {},
    )

    @Before
    fun setUp() {
        resetDatabase()
        vm = DownloadViewModel(manager())
        // Collects tasks in the view model's scope so vm.tasks.value follows the database while
        // tests poll it.
        vm.viewModelScope.launch { vm.tasks.collect {} }
    }

    @After
    fun tearDown() {
        // Opens any gate still closed so server threads blocked on it can finish before the server
        // closes.
        host.release()
        host.close()
    }

    private fun task(name: String) = vm.tasks.value.first { it.fileName == name }
    private fun awaitStatus(name: String, status: Int) = awaitMain { vm.tasks.value.any { it.fileName == name && it.status == status } }
    /**
     * localUri is a file URI, and its path is the saved file.
     */
    private fun saved(name: String) = File(Uri.parse(task(name).localUri).path!!)

    @Test
    fun rangedIgnoredAndFlakyServersGiveTheSameBytes() {
        // Three slots so all three downloads run together.
        settings.maxConcurrentDownloads = 3
        vm.enqueue("${host.url}/ok", "ok.bin")
        vm.enqueue("${host.url}/plain", "dir/plain.bin")
        vm.enqueue("${host.url}/flaky", "flaky.bin")
        for (name in listOf("ok.bin", "dir/plain.bin", "flaky.bin")) {
            awaitStatus(name, 3)
            assertArrayEquals(name, host.data, saved(name).readBytes())
        }
        // A slash in the name makes a subdirectory named dir under the download folder.
        assertEquals("dir", saved("dir/plain.bin").parentFile!!.name)
    }

    @Test
    fun pauseThenResumeFetchesOnlyTheRest() {
        host.gate = CountDownLatch(1)
        vm.enqueue("${host.url}/ok", "p.bin")
        // Waits until a request past the first two chunks is held and some bytes are counted, so
        // pause hits a partly downloaded task.
        awaitMain { host.held.get() > 0 && vm.tasks.value.any { it.downloaded > 0 } }
        vm.pause(task("p.bin").id)
        awaitStatus("p.bin", 2)
        val kept = task("p.bin").downloaded
        // Released before resume so the held requests of the paused task end. Ranges counted from
        // here on belong to the resumed task.
        host.release()
        val before = host.ranges.size
        vm.resume(task("p.bin").id)
        awaitStatus("p.bin", 3)

        // bytes=0-0 requests are left out of the sum, and each bytes=a-b counts b-a+1. The total
        // must equal size minus kept, so nothing already saved is fetched again.
        val asked = host.ranges.drop(before).filter { it != "bytes=0-0" }
            .sumOf { r -> r.removePrefix("bytes=").split('-').let { it[1].toLong() - it[0].toLong() + 1 } }
        assertTrue(kept > 0)
        assertEquals(host.data.size - kept, asked)
        assertArrayEquals(host.data, saved("p.bin").readBytes())
    }

    @Test
    fun secondTaskWaitsForTheFirstAndRemoveDeletesTheFileOnlyWhenAsked() {
        // A startGuard returning false makes enqueue return null and add no task.
        assertNull(runBlocking { manager(startGuard = { false }).enqueue("${host.url}/ok", "refused.bin") })
        settings.maxConcurrentDownloads = 1
        host.gate = CountDownLatch(1)
        vm.enqueue("${host.url}/ok", "a.bin")
        vm.enqueue("${host.url}/ok", "b.bin")
        awaitMain { host.held.get() > 0 && vm.tasks.value.size == 2 }
        val dao = AppDatabase.get(app).downloadTaskDao()
        // With one slot and a.bin held at the gate, the two tasks sit as one status-0 row and one
        // status-1 row.
        assertEquals(listOf(0, 1), runBlocking { dao.byStatus(0) + dao.byStatus(1) }.map { it.status })
        host.release()
        awaitStatus("a.bin", 3)
        awaitStatus("b.bin", 3)
        assertEquals(listOf("a.bin", "b.bin"), vm.tasks.value.map { it.fileName })
        val a = saved("a.bin")
        val b = saved("b.bin")
        assertArrayEquals(host.data, b.readBytes())

        // Without deleteLocal a.bin's file stays; with deleteLocal true b.bin's file is removed.
        vm.remove(task("a.bin").id)
        vm.remove(task("b.bin").id, deleteLocal = true)
        awaitMain { vm.tasks.value.isEmpty() }
        assertTrue(a.exists())
        assertFalse(b.exists())
    }
}
