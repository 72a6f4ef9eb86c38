package com.galtedex.app.softwarehub

import java.security.MessageDigest

/** Signs a hub request: SHA-256 (hex) over its identifying fields and body, one per line. */
class SoftwareHubRequestSigner {
    fun sign(appId: String, clientId: String, timestamp: Long, nonce: String, body: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(listOf(appId, clientId, timestamp.toString(), nonce, body).joinToString("\n").toByteArray())
            .joinToString("") { "%02x".format(it) }
}
