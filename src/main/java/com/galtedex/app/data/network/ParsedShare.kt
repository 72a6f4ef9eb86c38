/*
 * Bundles a share ID, a nullable pwd and the share's SharePlatform as one value.
 */
package com.galtedex.app.data.network

data class ParsedShare(
    val shareId: String,
    val pwd: String?,
    val platform: SharePlatform
)
