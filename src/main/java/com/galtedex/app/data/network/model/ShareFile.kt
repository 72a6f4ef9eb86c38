package com.galtedex.app.data.network.model

import com.galtedex.app.data.network.ParsedShare

/** A file or folder of a share or of the user's own drive; [token] is the share's per-file token, if any. */
data class ShareFile(
    val fid: String,
    val fileName: String,
    val isdir: Boolean,
    val size: Long,
    val token: String = "",
)

/** An opened share: [token] is the access token the service gave for its extraction code; [root] is its top folder id. */
data class ShareSession(val share: ParsedShare, val token: String, val title: String, val root: String)

/** What a download task needs; [fileName] may be a relative path "folder/sub/name". */
data class DownloadItem(val url: String, val fileName: String, val headers: Map<String, String>)

data class DriveQuota(val used: Long, val total: Long)

/** Files of [files] with their relative paths, folders expanded through [list]. */
internal suspend fun expand(files: List<ShareFile>, prefix: String = "", list: suspend (ShareFile) -> List<ShareFile>): List<Pair<ShareFile, String>> =
    files.flatMap { f -> if (f.isdir) expand(list(f), "$prefix${f.fileName}/", list) else listOf(f to prefix + f.fileName) }

internal fun shareText(url: String, code: String) = if (code.isEmpty()) url else "$url 提取码：$code"
