/*
 * Reports whether verification is required, along with a code URL string.
 */
package com.galtedex.app.softwarehub

data class AuthStatus(
    val required: Boolean,
    val codeUrl: String,
)
