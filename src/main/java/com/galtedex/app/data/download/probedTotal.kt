/*
 * Asks the manager's downloader for the total size at the task's URL, using the given headers, and
 * returns its nullable result unchanged.
 */
package com.galtedex.app.data.download

import com.galtedex.app.data.db.DownloadTaskEntity

internal suspend fun probedTotal(
    manager: DownloadManager,
    task: DownloadTaskEntity,
    headers: Map<String, String>,
): Long? = manager.downloader.getTotalSize(task.url, headers)
