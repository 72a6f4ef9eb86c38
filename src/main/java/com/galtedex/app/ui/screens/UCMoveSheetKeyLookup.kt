/*
 * Turns a per-file key function into an index-based one by applying it to items[index]; an
 * out-of-range index throws.
 */
package com.galtedex.app.ui.screens

import com.galtedex.app.data.network.model.ShareFile

@Suppress("FunctionName")
class UCMoveSheetKeyLookup(
    private val key: (ShareFile) -> Any,
    private val items: List<ShareFile>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any {
        return key(items[index])
    }
}
