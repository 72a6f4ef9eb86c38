/*
 * Adapts a per-file content-type function into an index-based lookup over a fixed file list.
 */
package com.galtedex.app.ui.screens

import com.galtedex.app.data.network.model.ShareFile

internal class BatchMoveContentType(private val contentType: (ShareFile) -> Any?, private val items: List<ShareFile>) : (Int) -> Any? {
    /**
     * The result may be null, exactly as the wrapped function returns it.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
