/*
 * Entry point of the drive stand-ins, not part of the app: starts the Quark, UC and Xunlei stand-ins on
 * 127.0.0.1 and points every drive setting (JVM system property) at them; close() stops them and clears
 * the settings. Tests and the start create accounts with `quark.addAccount(..)` etc.
 */
package com.galtedex.stubs

class DriveStubs : AutoCloseable {
    val quark = QuarkStub("ucpro", "pan.quark.cn")
    val uc = QuarkStub("UCBrowser", "drive.uc.cn")
    val xunlei = XunleiStub()
    private val settings = mapOf(
        "quark.api" to quark.url, "quark.pan" to quark.url, "uc.api" to uc.url, "uc.pan" to uc.url,
        "xunlei.api" to xunlei.url, "xunlei.user" to xunlei.url,
    ).mapKeys { "galtedex.${it.key}" }

    init {
        settings.forEach { (k, v) -> System.setProperty(k, v) }
    }

    override fun close() {
        settings.keys.forEach(System::clearProperty)
        listOf(quark, uc, xunlei).forEach { it.close() }
    }
}
