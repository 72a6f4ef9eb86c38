/*
 * Decides whether a status needs a code prompt; for example, an http URL gives false even when
 * required.
 */
@file:JvmName("AppGateViewModelKt")

package com.galtedex.app.softwarehub

fun AuthStatus.canPromptForDownloadVerification(): Boolean =
    required && codeUrl.startsWith("https://", ignoreCase = true)
