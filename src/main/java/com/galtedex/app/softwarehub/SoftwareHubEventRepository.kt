package com.galtedex.app.softwarehub

import org.json.JSONObject

/** Usage events: install once per install (marked only once the hub took it), start on each start. */
class SoftwareHubEventRepository(
    private val api: SoftwareHubApiClient,
    private val store: SoftwareHubTokenStore,
) {
    suspend fun reportInstall(version: String, versionCode: Long) {
        if (store.installReported) return
        if (report("install", version, versionCode) is HubResult.Success) store.installReported = true
    }

    suspend fun reportStart(version: String, versionCode: Long) {
        report("start", version, versionCode)
    }

    private suspend fun report(event: String, version: String, versionCode: Long) =
        api.post("api/v1/events", JSONObject().put("event", event).put("version", version).put("version_code", versionCode))
}
