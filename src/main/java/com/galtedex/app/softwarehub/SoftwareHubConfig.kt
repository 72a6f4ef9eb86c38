package com.galtedex.app.softwarehub

/**
 * Where the software hub lives: the JVM system property `galtedex.hub.url`. Blank means no hub
 * is configured, and every hub call answers Unavailable.
 */
object SoftwareHubConfig {
    val baseUrl: String get() = System.getProperty("galtedex.hub.url", "").trimEnd('/')

    fun isConfigured(): Boolean = baseUrl.isNotBlank()
}
