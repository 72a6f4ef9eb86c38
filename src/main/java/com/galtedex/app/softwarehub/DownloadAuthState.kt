/*
 * Download authorization is idle, checking, or needs verification, which carries an optional
 * message, retry delay, code URL and in-progress flag.
 */
package com.galtedex.app.softwarehub

sealed interface DownloadAuthState {
    data object Idle : DownloadAuthState

    data object Checking : DownloadAuthState

    data class NeedVerification(
        val message: String? = null,
        val retryAfterSeconds: Long? = null,
        val codeUrl: String = "",
        val isVerifying: Boolean = false,
    ) : DownloadAuthState
}
