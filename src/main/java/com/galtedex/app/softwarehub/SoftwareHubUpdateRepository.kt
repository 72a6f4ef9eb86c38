/*
 * Asks the update-check endpoint with a GET that carries this build's version name and code as
 * query parameters. A successful JSON reply becomes an UpdateInfo; other results pass through
 * unchanged.
 */
package com.galtedex.app.softwarehub

/** Asks the hub whether a newer version than this one is out. */
class SoftwareHubUpdateRepository(private val api: SoftwareHubApiClient) {
    /**
     * latest_version falls back to the caller's own version and has_update to false, so an
     * incomplete reply reports no update.
     */
    suspend fun check(version: String, versionCode: Long): HubResult<UpdateInfo> =
        when (val r = api.get("api/v1/update/check", mapOf("version" to version, "version_code" to versionCode.toString()))) {
            is HubResult.Success -> HubResult.Success(
                UpdateInfo(
                    r.value.optString("latest_version", version),
                    r.value.optString("download_url"),
                    r.value.optString("update_message"),
                    r.value.optBoolean("has_update"),
                ),
                r.serverTime,
            )
            is HubResult.Rejected -> r
            is HubResult.Unavailable -> r
        }
}
