package com.galtedex.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galtedex.app.data.db.QuarkAccountEntity
import com.galtedex.app.data.db.UCAccountEntity
import com.galtedex.app.data.db.XunleiAccountEntity
import com.galtedex.app.data.repository.CookieAccountRepository
import com.galtedex.app.data.repository.QuarkAccountRepository
import com.galtedex.app.data.repository.UCAccountRepository
import com.galtedex.app.data.repository.XunleiAccountRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Sign-in state shared by the account screens: [busy], the last failure [message], and [loginDone] until the screen takes it. */
abstract class AccountViewModel : ViewModel() {
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var loginDone by mutableStateOf(false)

    protected fun <E> Flow<E?>.state() = stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Runs one sign-in attempt; [block] tells whether it signed in. */
    protected fun attempt(block: suspend () -> Boolean) {
        if (busy) return
        busy = true
        message = null
        viewModelScope.launch {
            try {
                loginDone = block()
            } catch (e: Exception) {
                message = e.message ?: "登录失败"
            } finally {
                busy = false
            }
        }
    }
}

/** Quark/UC: the cookie captured after the sign-in page is checked and kept by the repository. */
open class CookieAccountViewModel<E : Any>(private val repo: CookieAccountRepository<E>) : AccountViewModel() {
    val loginUrl get() = repo.loginUrl
    protected val account = repo.account.state()

    fun login(cookie: String) = attempt { repo.login(cookie); true }

    fun logout() {
        viewModelScope.launch { repo.logout() }
    }
}

class QuarkAccountViewModel(repo: QuarkAccountRepository) : CookieAccountViewModel<QuarkAccountEntity>(repo) {
    val quarkAccount = account

    class Factory(repo: QuarkAccountRepository) : ViewModelProvider.Factory by viewModelFactory({
        initializer { QuarkAccountViewModel(repo) }
    })
}

class UCAccountViewModel(repo: UCAccountRepository) : CookieAccountViewModel<UCAccountEntity>(repo) {
    val ucAccount = account

    class Factory(repo: UCAccountRepository) : ViewModelProvider.Factory by viewModelFactory({
        initializer { UCAccountViewModel(repo) }
    })
}

/**
 * Xunlei: account and password. When the service asks for a captcha check, [verify] holds the page URL and
 * device id; after the page, the remembered attempt is retried with its captcha token.
 */
class XunleiAccountViewModel(private val repo: XunleiAccountRepository) : AccountViewModel() {
    val xunleiAccount = repo.account.state()
    var verify by mutableStateOf<Pair<String, String>?>(null)
    private var username = ""
    private var password = ""
    private var captchaToken: String? = null

    fun login(username: String, password: String) {
        this.username = username
        this.password = password
        captchaToken = null
        retryLoginAfterVerify()
    }

    fun onCaptchaVerified(captchaToken: String) {
        this.captchaToken = captchaToken
        retryLoginAfterVerify()
    }

    fun retryLoginAfterVerify() = attempt {
        val url = repo.login(username, password, captchaToken.also { captchaToken = null })
        if (url != null) verify = url to repo.deviceId()
        url == null
    }

    fun logout() {
        viewModelScope.launch { repo.logout() }
    }

    class Factory(repo: XunleiAccountRepository) : ViewModelProvider.Factory by viewModelFactory({
        initializer { XunleiAccountViewModel(repo) }
    })
}
