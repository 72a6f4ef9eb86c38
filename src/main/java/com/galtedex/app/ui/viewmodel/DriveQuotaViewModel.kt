/*
 * Holds the storage quota of Quark, UC and Xunlei as three nullable flows, each filled by its own
 * coroutine when refresh runs. A drive without a cookie or token yields null without a network
 * call, and an IOException also yields null, so both cases look the same to the UI. refreshing
 * stays true until all three loads have ended. The factory combines three Xunlei providers into
 * one XunleiAuth.
 */
package com.galtedex.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galtedex.app.data.network.QuarkApi
import com.galtedex.app.data.network.UCApi
import com.galtedex.app.data.network.XunleiApi
import com.galtedex.app.data.network.XunleiAuth
import com.galtedex.app.data.network.model.DriveQuota
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/** The used and total space of the three drives: null until loaded, and while logged out or unreachable. */
class DriveQuotaViewModel(
    private val quarkApi: QuarkApi,
    private val quarkCookieProvider: suspend () -> String?,
    private val ucApi: UCApi,
    private val ucCookieProvider: suspend () -> String?,
    private val xunleiApi: XunleiApi,
    private val xunleiAuth: XunleiAuth,
) : ViewModel() {
    private val quark = MutableStateFlow<DriveQuota?>(null)
    private val uc = MutableStateFlow<DriveQuota?>(null)
    private val xunlei = MutableStateFlow<DriveQuota?>(null)
    val quarkQuota: StateFlow<DriveQuota?> = quark
    val ucQuota: StateFlow<DriveQuota?> = uc
    val xunleiQuota: StateFlow<DriveQuota?> = xunlei
    var refreshing by mutableStateOf(false)
        private set

    /**
     * Only IOException becomes null; until the block returns, the flow keeps its previous value.
     */
    private fun load(flow: MutableStateFlow<DriveQuota?>, block: suspend () -> DriveQuota?) = viewModelScope.launch {
        flow.value = try {
            block()
        } catch (e: IOException) {
            null
        }
    }

    fun refresh() {
        // All three loads start at once, before refreshing is set; a second refresh starts three
        // more without cancelling these.
        val jobs = listOf(
            load(quark) { quarkCookieProvider()?.let { quarkApi.quota(it) } },
            load(uc) { ucCookieProvider()?.let { ucApi.quota(it) } },
            load(xunlei) { xunleiAuth.token()?.let { xunleiApi.quota(xunleiAuth) } },
        )
        refreshing = true
        // A separate coroutine waits on the three jobs, so refreshing clears only after the
        // slowest one ends.
        viewModelScope.launch {
            jobs.joinAll()
            refreshing = false
        }
    }

    class Factory(
        quarkApi: QuarkApi,
        quarkCookieProvider: suspend () -> String?,
        ucApi: UCApi,
        ucCookieProvider: suspend () -> String?,
        xunleiApi: XunleiApi,
        xunleiTokenProvider: suspend () -> String?,
        xunleiDeviceIdProvider: suspend () -> String?,
        xunleiCaptchaProvider: suspend () -> String?,
    ) : ViewModelProvider.Factory by viewModelFactory({
        /**
         * XunleiAuth is built here from the token, device id and captcha providers, so the view
         * model gets one object for both the token check and the quota call.
         */
        initializer {
            DriveQuotaViewModel(
                quarkApi, quarkCookieProvider, ucApi, ucCookieProvider,
                xunleiApi, XunleiAuth(xunleiTokenProvider, xunleiDeviceIdProvider, xunleiCaptchaProvider),
            )
        }
    })
}
