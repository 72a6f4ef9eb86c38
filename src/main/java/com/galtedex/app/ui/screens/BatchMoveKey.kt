/*
 * Adapts a per-file key function into an index-based lookup over a fixed file list.
 */
package com.galtedex.app.ui.screens

import com.galtedex.app.data.network.model.ShareFile

internal class BatchMoveKey(private val key: (ShareFile) -> Any, private val items: List<ShareFile>) : (Int) -> Any {
    /**
     * An index outside items throws rather than yielding a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
