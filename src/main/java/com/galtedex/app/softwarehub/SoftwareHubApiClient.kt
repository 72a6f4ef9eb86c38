/*
 * Sends JSON POST and query-string GET calls to the SoftwareHub service on the IO dispatcher and
 * turns each HTTP outcome into a HubResult. Both methods first check
 * SoftwareHubConfig.isConfigured and build the URL from SoftwareHubConfig.baseUrl plus the path.
 * POST also stamps the body with identity, timestamp and nonce fields and signs it with the
 * injected signer. Success needs both a 2xx status and a true success flag, and the server's Date
 * header is parsed into epoch seconds for the success result.
 */
package com.galtedex.app.softwarehub

import android.util.Log
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SoftwareHubApiClient(
    private val clientId: String,
    private val signer: SoftwareHubRequestSigner = SoftwareHubRequestSigner()
) {
    /**
     * Both methods share this client; the limits apply per phase, and a call has no overall
     * deadline unless get sets one.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun post(path: String, payload: JSONObject, token: String? = null): HubResult<JSONObject> = withContext(Dispatchers.IO) {
        if (!SoftwareHubConfig.isConfigured()) return@withContext HubResult.Unavailable("")
        // Whole seconds since the epoch, truncated: 12,345 ms gives 12.
        val timestamp = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        // put changes and returns the caller's payload, so the passed object keeps these fields
        // afterwards; this serialized string is both signed and sent, so it must not change after
        // this point.
        val body = payload
            .put("app_id", "YOUR_APP_ID")
            .put("app_key", "")
            .put("client_id", clientId)
            .put("timestamp", timestamp)
            .put("nonce", nonce)
            .toString()
        val builder = Request.Builder()
            .url(SoftwareHubConfig.baseUrl + "/" + path)
            .header("X-App-Id", "YOUR_APP_ID")
            .header("X-Client-Id", clientId)
            .header("X-Timestamp", timestamp.toString())
            .header("X-Nonce", nonce)
            .header("X-Signature", signer.sign("YOUR_APP_ID", clientId, timestamp, nonce, body))
        // The token is optional; without it the request carries only the signature headers.
        if (token != null) builder.header("Authorization", "Bearer $token")
        val request = builder.post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        try {
            http.newCall(request).execute().use { response ->
                val retryAfter = response.header("Retry-After")?.toLongOrNull()
                val text = response.body?.string()
                // An empty or non-JSON body becomes an empty object, so optBoolean yields false
                // and the status code alone picks the branch below; for example, a 200 with
                // success false ends in the last branch as HTTP_200 unless the body has a code.
                val json = runCatching { JSONObject(text.orEmpty()) }.getOrDefault(JSONObject())
                when {
                    response.isSuccessful && json.optBoolean("success") -> HubResult.Success(json.optJSONObject("data") ?: JSONObject(), parseHttpDate(response.header("Date")))
                    // Rate limiting always reports RATE_LIMITED whatever the body's code, and
                    // passes on the retry delay.
                    response.code == 429 -> HubResult.Rejected("RATE_LIMITED", json.optString("message", "请求过于频繁"), retryAfter)
                    response.code == 401 -> HubResult.Rejected(json.optString("code", "TOKEN_INVALID"), json.optString("message", ""))
                    response.code == 403 -> HubResult.Rejected(json.optString("code", "HTTP_403"), json.optString("message", ""))
                    response.code >= 500 -> HubResult.Unavailable("服务器暂时不可用")
                    else -> HubResult.Rejected(json.optString("code", "HTTP_${response.code}"), json.optString("message", ""))
                }
            }
        } catch (error: IOException) {
            Log.w("SoftwareHub", "request failed: ${error::class.java.simpleName}")
            HubResult.Unavailable("")
        } catch (_: IllegalArgumentException) {
            HubResult.Unavailable("SoftwareHub 地址配置无效")
        }
    }

    suspend fun get(path: String, query: Map<String, String>, callTimeoutSeconds: Long? = null): HubResult<JSONObject> = withContext(Dispatchers.IO) {
        if (!SoftwareHubConfig.isConfigured()) return@withContext HubResult.Unavailable("")
        val builder = (SoftwareHubConfig.baseUrl + "/" + path)
            .toHttpUrl().newBuilder()
            .addQueryParameter("app_id", "YOUR_APP_ID")
            .addQueryParameter("app_key", "")
        query.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        val url = builder.build()
        try {
            val call = http.newCall(Request.Builder().url(url).get().build())
            // This optional deadline covers the whole call, from connecting through reading the
            // body; null leaves only the client's per-phase limits.
            callTimeoutSeconds?.let { call.timeout().timeout(it, TimeUnit.SECONDS) }
            call.execute().use { response ->
                val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
                when {
                    response.isSuccessful && json.optBoolean("success") -> HubResult.Success(json.optJSONObject("data") ?: JSONObject(), parseHttpDate(response.header("Date")))
                    response.code == 403 -> HubResult.Rejected(json.optString("code", "HTTP_403"), json.optString("message", ""))
                    response.code >= 500 -> HubResult.Unavailable("服务器暂时不可用")
                    else -> HubResult.Rejected("HTTP_${response.code}", json.optString("message", ""))
                }
            }
        } catch (error: IOException) {
            Log.w("SoftwareHub", "request failed: ${error::class.java.simpleName}")
            HubResult.Unavailable("")
        } catch (_: IllegalArgumentException) {
            HubResult.Unavailable("SoftwareHub 地址配置无效")
        }
    }

    /**
     * Converts an HTTP Date header to epoch seconds; blank input or any parse failure yields null
     * rather than an exception.
     */
    private fun parseHttpDate(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        // 按 GMT 严格解析，失败时返回 null。
        return runCatching {
            val formatter = SimpleDateFormat("", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT")
                isLenient = false
            }
            // Millisecond time is truncated to whole seconds.
            formatter.parse(value)?.time?.div(1000)
        }.getOrNull()
    }
}
