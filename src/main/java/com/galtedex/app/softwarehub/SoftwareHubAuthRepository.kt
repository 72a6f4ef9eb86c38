/*
 * Wraps the two auth endpoints of the hub. status posts an empty JSON body and reads required and
 * code_url into an AuthStatus. verify posts the code and app version and reads the token, expiry
 * and server time into an AuthResult. Only a Success is reshaped; Rejected and Unavailable results
 * from the api client come back as they are.
 */
package com.galtedex.app.softwarehub

import org.json.JSONObject

/** The daily download verification: whether a code is required, and checking a code. */
class SoftwareHubAuthRepository(private val api: SoftwareHubApiClient) {
    /**
     * Fields are read with opt readers, so a reply that lacks "required" counts as not required.
     * The response's serverTime is carried over unchanged.
     */
    suspend fun status(): HubResult<AuthStatus> = when (val r = api.post("api/v1/auth/status", JSONObject())) {
        is HubResult.Success -> HubResult.Success(
            AuthStatus(r.value.optBoolean("required"), r.value.optString("code_url")), r.serverTime
        )
        is HubResult.Rejected -> r
        is HubResult.Unavailable -> r
    }

    /**
     * token and expires_at use get readers, which throw JSONException when absent. server_time
     * falls back to the response's serverTime, then to the device clock in seconds: with no
     * serverTime and a clock of 12_345_678 ms it becomes 12_345.
     */
    suspend fun verify(code: String, version: String): HubResult<AuthResult> =
        when (val r = api.post("api/v1/auth/verify", JSONObject().put("code", code).put("version", version))) {
            is HubResult.Success -> HubResult.Success(
                AuthResult(
                    r.value.getString("token"),
                    r.value.getLong("expires_at"),
                    r.value.optLong("server_time", r.serverTime ?: System.currentTimeMillis() / 1000),
                ),
                r.serverTime,
            )
            is HubResult.Rejected -> r
            is HubResult.Unavailable -> r
        }
}
