/*
 * Stand-in for the software hub, not part of the app. It is a licence server, so it refuses every
 * download verification code. It answers the auth status with `required` and an https code URL,
 * the update check from the latest version it was started with, and records the usage events.
 */
package com.galtedex.stubs

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class HubStub(private val latestVersion: String = "1.0.2", private val latestVersionCode: Long = 3) : StubServer() {
    val events = CopyOnWriteArrayList<String>()
    val codeUrl = "https://localhost/download-code"

    private fun ok(call: Call, data: JSONObject) = call.json(200, JSONObject().put("success", true).put("data", data))

    override fun handle(call: Call) {
        val json = if (call.method == "POST") call.json else JSONObject()
        when (call.path) {
            "/api/v1/auth/status" -> ok(call, JSONObject().put("required", true).put("code_url", codeUrl))
            "/api/v1/auth/verify" -> call.json(
                403, JSONObject().put("success", false).put("code", "CODE_INVALID").put("message", "卡密无效或已过期")
            )
            "/api/v1/update/check" -> {
                val current = call.query["version_code"]?.toLongOrNull() ?: 0
                ok(
                    call, JSONObject().put("latest_version", latestVersion)
                        .put("download_url", "https://localhost/galtedex-$latestVersion.apk")
                        .put("update_message", "新版本 $latestVersion")
                        .put("has_update", latestVersionCode > current)
                )
            }
            "/api/v1/events" -> {
                events += json.getString("event")
                ok(call, JSONObject())
            }
            else -> call.json(404, JSONObject().put("success", false).put("message", "not found"))
        }
    }
}
