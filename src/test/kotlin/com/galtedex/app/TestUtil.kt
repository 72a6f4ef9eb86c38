package com.galtedex.app

import android.os.Looper
import com.galtedex.app.data.db.AppDatabase
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds; work hops between IO threads and the main thread. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Drops the Room singleton: it outlives the Application of the previous test in one sandbox. */
fun resetDatabase() = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
