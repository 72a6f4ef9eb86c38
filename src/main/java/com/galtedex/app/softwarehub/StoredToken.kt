/*
 * Immutable value pairing a token with its app and client ids and several timestamps.
 */
package com.galtedex.app.softwarehub

data class StoredToken(
    val token: String,
    val appId: String,
    val clientId: String,
    val verifiedAt: Long,
    val expiresAt: Long,
    val lastServerTime: Long,
    val lastSuccessfulCheckAt: Long,
    val lastSuccessfulElapsedRealtime: Long
)
