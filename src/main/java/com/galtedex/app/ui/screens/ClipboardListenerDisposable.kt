/*
 * Undoes two registrations as a Compose DisposableEffect result: when the effect leaves
 * composition, dispose detaches the clipboard listener and then removes the lifecycle observer.
 */
package com.galtedex.app.ui.screens

import android.content.ClipboardManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ClipboardListenerDisposable(
    private val clipboard: ClipboardManager,
    private val clipListener: ClipboardManager.OnPrimaryClipChangedListener,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Both removals use the exact instances passed in, so the caller must hand over the same
        // objects it registered.
        clipboard.removePrimaryClipChangedListener(clipListener)
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
