/*
 * Persists hub client state in a private SharedPreferences file. It holds a client id created on
 * first request, the last AuthStatus and the issued token, each stored as one JSON string, plus
 * the install-reported flag. save stamps the token with the server time and two device clocks.
 * load rebuilds a StoredToken from those same keys, and clear drops only the token.
 */
package com.galtedex.app.softwarehub

import android.content.Context
import android.os.SystemClock
import androidx.core.content.edit
import java.util.UUID
import org.json.JSONObject

/** Keeps the client id, the last auth status, the download token and the install-reported mark. */
class SoftwareHubTokenStore(context: Context) {
    /**
     * Uses the application context, so holding this store does not keep the passed context alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences("software_hub", Context.MODE_PRIVATE)

    /** Made once per install and kept. */
    fun clientId(): String = prefs.getString("client_id", null)
        ?: UUID.randomUUID().toString().also { id -> prefs.edit { putString("client_id", id) } }

    fun saveAuthStatus(status: AuthStatus) = prefs.edit {
        // Both fields go into one JSON string under a single key, and loadAuthStatus reads back
        // the same two names.
        putString("auth_status", JSONObject().put("required", status.required).put("code_url", status.codeUrl).toString())
    }

    /**
     * Returns null until saveAuthStatus has run once.
     */
    fun loadAuthStatus(): AuthStatus? = prefs.getString("auth_status", null)?.let {
        val json = JSONObject(it)
        AuthStatus(json.optBoolean("required"), json.optString("code_url"))
    }

    /** Stores a token the hub issued, with the server and elapsed clocks of that moment. */
    fun save(result: AuthResult) = prefs.edit {
        // verified_at and last_server_time both start as the server time. last_check_at is device
        // wall-clock seconds, while last_elapsed is milliseconds since boot, so the units differ.
        // clientId() may create and store the id here if none exists yet.
        putString(
            "token", JSONObject()
                .put("token", result.token)
                .put("app_id", "cloud_tool")
                .put("client_id", clientId())
                .put("verified_at", result.serverTime)
                .put("expires_at", result.expiresAt)
                .put("last_server_time", result.serverTime)
                .put("last_check_at", System.currentTimeMillis() / 1000)
                .put("last_elapsed", SystemClock.elapsedRealtime())
                .toString()
        )
    }

    /**
     * Returns null when no token is stored or after clear(). Every field uses a get reader, so a
     * record missing any key throws JSONException instead.
     */
    fun load(): StoredToken? = prefs.getString("token", null)?.let {
        val json = JSONObject(it)
        StoredToken(
            json.getString("token"), json.getString("app_id"), json.getString("client_id"),
            json.getLong("verified_at"), json.getLong("expires_at"), json.getLong("last_server_time"),
            json.getLong("last_check_at"), json.getLong("last_elapsed"),
        )
    }

    /**
     * Only the token goes; the client id, auth status and install flag remain.
     */
    fun clear() = prefs.edit { remove("token") }

    /**
     * Read and written straight through the preferences; each write goes through the KTX edit,
     * which applies asynchronously.
     */
    var installReported: Boolean
        get() = prefs.getBoolean("install_reported", false)
        set(value) = prefs.edit { putBoolean("install_reported", value) }
}
