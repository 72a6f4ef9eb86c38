/*
 * Immutable value describing an update: version, download link, message and availability flag.
 */
package com.galtedex.app.softwarehub

data class UpdateInfo(
    val latestVersion: String,
    val downloadUrl: String,
    val updateMessage: String,
    val hasUpdate: Boolean
)
