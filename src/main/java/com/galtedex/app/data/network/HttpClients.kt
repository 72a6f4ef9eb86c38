package com.galtedex.app.data.network

import android.annotation.SuppressLint
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * The shared OkHttp clients: one for the drive APIs, one with long read timeouts for downloads.
 * Both are rebuilt when "ignore SSL certificates" changes; when it is on they trust any certificate.
 */
object HttpClients {
    @Volatile private var ignoreSsl = false
    @Volatile private var api: OkHttpClient? = null
    @Volatile private var download: OkHttpClient? = null

    fun setIgnoreSsl(value: Boolean) {
        if (value == ignoreSsl) return
        ignoreSsl = value
        api = null
        download = null
    }

    fun apiClient(): OkHttpClient = api ?: build(20).also { api = it }

    fun downloadClient(): OkHttpClient = download ?: build(60).also { download = it }

    private fun build(readSeconds: Long): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(readSeconds, TimeUnit.SECONDS)
        .apply {
            if (ignoreSsl) {
                val trustAll = TrustAll()
                val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }
                sslSocketFactory(ssl.socketFactory, trustAll)
                hostnameVerifier { _, _ -> true }
            }
        }
        .build()

    @SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
    private class TrustAll : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
