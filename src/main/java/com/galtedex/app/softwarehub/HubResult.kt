/*
 * Outcome of a hub call: a value with optional server time, a rejection with code, message and
 * optional retry delay, or unavailability with a message.
 */
package com.galtedex.app.softwarehub

sealed interface HubResult<out T> {
    data class Success<T>(
        val value: T,
        val serverTime: Long? = null,
    ) : HubResult<T>

    data class Rejected(
        val code: String,
        val message: String,
        val retryAfterSeconds: Long? = null,
    ) : HubResult<Nothing>

    data class Unavailable(
        val message: String,
    ) : HubResult<Nothing>
}
