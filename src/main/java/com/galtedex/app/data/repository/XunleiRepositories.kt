package com.galtedex.app.data.repository

import com.galtedex.app.data.db.XunleiAccountDao
import com.galtedex.app.data.db.XunleiAccountEntity
import com.galtedex.app.data.network.ParsedShare
import com.galtedex.app.data.network.XunleiApi
import com.galtedex.app.data.network.XunleiAuth
import com.galtedex.app.data.network.model.DownloadItem
import com.galtedex.app.data.network.model.ShareFile
import com.galtedex.app.data.network.model.ShareSession
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/** The one Xunlei account: tokens and the device id they were issued for, kept in the database. */
class XunleiAccountRepository(private val dao: XunleiAccountDao, private val api: XunleiApi) {
    val account: Flow<XunleiAccountEntity?> = dao.observe()
    private val newDeviceId by lazy { UUID.randomUUID().toString().replace("-", "") }

    suspend fun getAccount(): XunleiAccountEntity? = dao.get()

    /** The device id sign-in and its captcha check use. */
    suspend fun deviceId(): String = getAccount()?.deviceId ?: newDeviceId

    /**
     * Signs in and keeps the account. Returns the captcha verify page URL when the service asks for a check
     * first; sign in again with the [captchaToken] that page yields. Null once signed in.
     */
    suspend fun login(username: String, password: String, captchaToken: String? = null): String? {
        val deviceId = deviceId()
        val captcha = captchaToken ?: api.captchaInit(username, deviceId).let { (token, verifyUrl) -> verifyUrl?.let { return it }; token }
        dao.save(api.signIn(username, password, captcha, deviceId))
        return null
    }

    suspend fun updateTokens(accessToken: String, refreshToken: String) = dao.updateTokens(accessToken, refreshToken)

    suspend fun logout() = dao.clear()
}

/** Opens, lists, downloads and saves Xunlei shares with the stored account's credentials. */
class XunleiResolveRepository(
    private val xunleiApi: XunleiApi,
    tokenProvider: suspend () -> String?,
    deviceIdProvider: suspend () -> String?,
    captchaTokenProvider: suspend () -> String?,
    tokenRefresher: suspend () -> Pair<String, String>?,
) {
    private val auth = XunleiAuth(tokenProvider, deviceIdProvider, captchaTokenProvider, tokenRefresher)

    suspend fun open(share: ParsedShare): ShareSession = xunleiApi.shareOpen(auth, share)

    suspend fun list(session: ShareSession, dirFid: String = session.root): List<ShareFile> = xunleiApi.shareList(auth, session, dirFid)

    /** What the download tasks of [files] need; folders become their files with relative paths. */
    suspend fun downloads(session: ShareSession, files: List<ShareFile>): List<DownloadItem> = xunleiApi.shareDownloads(auth, session, files)

    suspend fun save(session: ShareSession, files: List<ShareFile>, toDirFid: String = "") {
        xunleiApi.saveShare(auth, session, files, toDirFid)
    }
}
