/*
 * Decides whether a stored token may be reused: it must belong to this client, and the estimated
 * server time must fall on its verification day and before its expiry.
 */
package com.galtedex.app.softwarehub

object AuthorizationPolicy {
    private const val DAILY_VERIFICATION_RESET_SECONDS = 300L
    private const val SERVER_TIMEZONE_OFFSET_SECONDS = 28_800L

    fun tokenBelongsToClient(token: StoredToken, clientId: String): Boolean {
        return token.appId == "cloud_tool" && token.clientId == clientId
    }

    fun estimateServerNow(token: StoredToken, elapsedRealtime: Long): Long? {
        // Returns null when no success was recorded or the current elapsed counter is below the
        // recorded one.
        if (token.lastSuccessfulElapsedRealtime <= 0 || elapsedRealtime < token.lastSuccessfulElapsedRealtime) {
            return null
        }
        // Integer division by 1000 truncates, e.g. an elapsed difference of 2500 adds 2.
        return token.lastServerTime + ((elapsedRealtime - token.lastSuccessfulElapsedRealtime) / 1_000)
    }

    fun canReuseForDailyDownload(
        token: StoredToken,
        clientId: String,
        nowServerEstimate: Long,
    ): Boolean {
        if (!tokenBelongsToClient(token, clientId)) {
            return false
        }
        val verificationDay = verificationDay(token.verifiedAt)
        return verificationDay(nowServerEstimate) == verificationDay &&
            nowServerEstimate < token.expiresAt
    }

    // Day index in server local time, with the day boundary shifted by the reset delay.
    private fun verificationDay(timestamp: Long): Long {
        // Integer division, e.g. 57,899 maps to day 0 and 57,900 to day 1.
        return (timestamp + SERVER_TIMEZONE_OFFSET_SECONDS - DAILY_VERIFICATION_RESET_SECONDS) / 86_400
    }
}
