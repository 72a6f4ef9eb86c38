/*
 * Holds a token string, its expiry and the server's time, all plain values.
 */
package com.galtedex.app.softwarehub

data class AuthResult(
    val token: String,
    val expiresAt: Long,
    val serverTime: Long,
)
