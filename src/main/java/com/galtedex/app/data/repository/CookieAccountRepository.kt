package com.galtedex.app.data.repository

import com.galtedex.app.data.db.QuarkAccountDao
import com.galtedex.app.data.db.QuarkAccountEntity
import com.galtedex.app.data.db.UCAccountDao
import com.galtedex.app.data.db.UCAccountEntity
import com.galtedex.app.data.network.DriveWebApi
import com.galtedex.app.data.network.QuarkApi
import com.galtedex.app.data.network.UCApi
import java.io.IOException
import kotlinx.coroutines.flow.Flow

/** The one account of a cookie-signed drive (Quark, UC), kept in the database. */
open class CookieAccountRepository<E : Any>(
    private val api: DriveWebApi,
    val account: Flow<E?>,
    private val load: suspend () -> E?,
    private val cookieOf: (E) -> String,
    private val store: suspend (cookie: String, nickname: String) -> Unit,
    private val clear: suspend () -> Unit,
) {
    val loginUrl: String get() = api.loginUrl

    suspend fun getAccount(): E? = load()

    /** The stored cookie if the service still accepts it, else null. */
    suspend fun getFreshCookie(): String? = getAccount()?.let(cookieOf)?.takeIf { api.nickname(it) != null }

    /** Keeps the [cookie] captured after the sign-in page once the service accepts it. */
    suspend fun login(cookie: String) = store(cookie, api.nickname(cookie) ?: throw IOException("${api.label}登录失败，请重试"))

    suspend fun logout() = clear()
}

class QuarkAccountRepository(dao: QuarkAccountDao, api: QuarkApi) : CookieAccountRepository<QuarkAccountEntity>(
    api, dao.observe(), dao::get, { it.cookie }, { c, n -> dao.save(QuarkAccountEntity(0, c, n)) }, dao::clear,
)

class UCAccountRepository(dao: UCAccountDao, api: UCApi) : CookieAccountRepository<UCAccountEntity>(
    api, dao.observe(), dao::get, { it.cookie }, { c, n -> dao.save(UCAccountEntity(0, c, n)) }, dao::clear,
)
