package com.galtedex.app.data.repository

import com.galtedex.app.data.network.DriveWebApi
import com.galtedex.app.data.network.ParsedShare
import com.galtedex.app.data.network.QuarkApi
import com.galtedex.app.data.network.UCApi
import com.galtedex.app.data.network.model.DownloadItem
import com.galtedex.app.data.network.model.ShareFile
import com.galtedex.app.data.network.model.ShareSession

/** Opens, lists, downloads and saves shares of a cookie-signed drive (Quark, UC). */
open class CookieResolveRepository(protected val api: DriveWebApi) {
    suspend fun open(share: ParsedShare): ShareSession = api.shareOpen(share)

    suspend fun list(session: ShareSession, dirFid: String = session.root): List<ShareFile> = api.shareList(session, dirFid)

    /** What the download tasks of [files] need; folders become their files with relative paths. */
    open suspend fun downloads(session: ShareSession, files: List<ShareFile>, cookie: String): List<DownloadItem> =
        api.downloads(cookie, files, session)

    suspend fun save(session: ShareSession, files: List<ShareFile>, toDirFid: String, cookie: String) {
        api.saveShare(cookie, session, files, toDirFid)
    }
}

/** UC downloads shared files straight from the share. */
class UCResolveRepository(api: UCApi) : CookieResolveRepository(api)

/**
 * Quark gives download URLs only for the user's own files: the selection is saved into a temporary folder
 * of the drive first, and [cleanupTempDir] removes that folder once the last of its downloads is done.
 */
class QuarkResolveRepository(api: QuarkApi) : CookieResolveRepository(api) {
    private val tempDirs = HashMap<String, String>()

    override suspend fun downloads(session: ShareSession, files: List<ShareFile>, cookie: String): List<DownloadItem> {
        val dir = api.mkdir(cookie, "0", "galtedex_tmp_${System.currentTimeMillis()}")
        api.saveShare(cookie, session, files, dir)
        return api.downloads(cookie, api.list(cookie, dir)).onEach { synchronized(tempDirs) { tempDirs[it.url] = dir } }
    }

    /** Called after every finished download; removes the temporary folder [taskUrl] came from once none of its URLs is left. */
    suspend fun cleanupTempDir(taskUrl: String, cookie: String) {
        val dir = synchronized(tempDirs) { tempDirs.remove(taskUrl)?.takeIf { it !in tempDirs.values } } ?: return
        api.delete(cookie, listOf(dir))
    }
}
