/*
 * Gates entry to the app on an update check and gates each download on an optional code
 * verification. start launches the update check once. It publishes ForceUpdate when the server
 * reports an update and Ready otherwise, then reports events. authorizeDownload runs under a
 * mutex. It refreshes the auth status, reuses a valid stored token if there is one, and otherwise
 * publishes NeedVerification and suspends on a deferred. verifyDownload or
 * cancelDownloadVerification completes that deferred, so the UI must call one of them to resume
 * the waiting caller.
 */
package com.galtedex.app.softwarehub

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppGateViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SoftwareHubTokenStore(application)
    /**
     * Read once, and the same id goes to the API client and to the token ownership checks in
     * authorizeDownload.
     */
    private val clientId = store.clientId()
    private val api = SoftwareHubApiClient(clientId)
    private val auth = SoftwareHubAuthRepository(api)
    private val updates = SoftwareHubUpdateRepository(api)
    internal val events = SoftwareHubEventRepository(api, store)
    private val _state = MutableStateFlow<AppGateState>(AppGateState.CheckingUpdate)
    /**
     * Set only while authorizeDownload waits; cleared by a successful verify or by cancel.
     */
    private var pendingDownloadAuth: CompletableDeferred<Boolean>? = null
    val state: StateFlow<AppGateState> = _state.asStateFlow()

    private val _downloadAuthState = MutableStateFlow<DownloadAuthState>(DownloadAuthState.Idle)
    val downloadAuthState: StateFlow<DownloadAuthState> = _downloadAuthState.asStateFlow()
    
    private val downloadAuthMutex = Mutex()
    /**
     * Kept so that prompts rebuilt after a failed verify still show the link from the status that
     * triggered them.
     */
    private var downloadAuthCodeUrl: String = ""

    private var started = false
    fun start() {
        // Later calls are ignored, so the update check and event reports run at most once per
        // ViewModel.
        if (started) return
        started = true
        viewModelScope.launch { checkUpdateThenEnter() }
    }

    private suspend fun checkUpdateThenEnter() {
        // Only a successful response with hasUpdate blocks entry; a rejected or unavailable check
        // falls through to Ready.
        when (val result = updates.check("1.0.2", 3L)) {
            is HubResult.Success -> if (result.value.hasUpdate) {
                _state.value = AppGateState.ForceUpdate(result.value)
                return
            }
            is HubResult.Rejected, is HubResult.Unavailable -> Unit
        }
        _state.value = AppGateState.Ready
        // Reports run in their own coroutine after Ready is published, so entry does not wait on
        // them; install is sent before start.
        viewModelScope.launch {
            events.reportInstall("1.0.2", 3L)
            events.reportStart("1.0.2", 3L)
        }
    }

    // Suspends until the user verifies or cancels when a download code is required.
    suspend fun authorizeDownload(): Boolean = downloadAuthMutex.withLock {
        _downloadAuthState.value = DownloadAuthState.Checking

        // A fresh status is saved for later; on failure the last saved one is used, which may be
        // null.
        val status = when (val result = auth.status()) {
            is HubResult.Success -> result.value.also { store.saveAuthStatus(it) }
            is HubResult.Rejected, is HubResult.Unavailable -> store.loadAuthStatus()
        }
        // A null status, no requirement, or a non-https code URL lets the download proceed without
        // a prompt.
        if (status == null || !status.canPromptForDownloadVerification()) {
            _downloadAuthState.value = DownloadAuthState.Idle
            return@withLock true
        }

        downloadAuthCodeUrl = status.codeUrl
        
        val existing = store.load()
        if (existing != null && AuthorizationPolicy.tokenBelongsToClient(existing, clientId)) {
            val serverNow = AuthorizationPolicy.estimateServerNow(existing, SystemClock.elapsedRealtime())
            // If server time cannot be estimated, the token counts as not reusable.
            val reusable = serverNow != null &&
                AuthorizationPolicy.canReuseForDailyDownload(existing, clientId, serverNow)
            if (reusable) {
                _downloadAuthState.value = DownloadAuthState.Idle
                return@withLock true
            }
            // A stored token that is not reusable, or that belongs to another client, is removed
            // before asking for a new code.
            store.clear()
        } else if (existing != null) {
            store.clear()
        }
        val result = CompletableDeferred<Boolean>()
        pendingDownloadAuth = result
        _downloadAuthState.value = DownloadAuthState.NeedVerification(codeUrl = status.codeUrl)
        // The mutex stays held while waiting, so concurrent download requests queue behind this
        // prompt.
        result.await()
    }

    fun verifyDownload(code: String) {
        val current = _downloadAuthState.value as? DownloadAuthState.NeedVerification ?: return
        // Blank input or a verify already in flight is ignored.
        if (code.trim().isEmpty() || current.isVerifying) return
        
        _downloadAuthState.value = current.copy(isVerifying = true, message = null)
        
        viewModelScope.launch {
            // Rejected keeps the prompt open with the server message and retry delay, and
            // Unavailable keeps it open with only a message. Neither completes the deferred, so
            // the caller stays suspended.
            when (val result = auth.verify(code.trim(), "1.0.2")) {
                is HubResult.Success -> {
                    store.save(result.value)
                    _downloadAuthState.value = DownloadAuthState.Idle
                    pendingDownloadAuth?.complete(true)
                    pendingDownloadAuth = null
                }
                is HubResult.Rejected ->
                    _downloadAuthState.value = DownloadAuthState.NeedVerification(result.message, result.retryAfterSeconds, downloadAuthCodeUrl)
                is HubResult.Unavailable ->
                    _downloadAuthState.value = DownloadAuthState.NeedVerification(result.message, codeUrl = downloadAuthCodeUrl)
            }
        }
    }

    fun cancelDownloadVerification() {
        _downloadAuthState.value = DownloadAuthState.Idle
        // Completing with false makes authorizeDownload return false; with nothing pending this
        // only resets the state.
        pendingDownloadAuth?.complete(false)
        pendingDownloadAuth = null
    }
}
