/*
 * Turns a per-file content-type function into an index-based one by reading items[index]; an
 * out-of-range index throws.
 */
package com.galtedex.app.ui.screens

import com.galtedex.app.data.network.model.ShareFile

@Suppress("FunctionName")
class UCMoveSheetContentTypeLookup(
    private val contentType: (ShareFile) -> Any?,
    private val items: List<ShareFile>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        return contentType(items[index])
    }
}
