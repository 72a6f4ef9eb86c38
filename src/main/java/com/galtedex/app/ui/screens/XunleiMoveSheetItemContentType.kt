/*
 * Adapts a per-file content-type function to the index-based form that lazy list items take, by
 * looking up the file in items.
 */
package com.galtedex.app.ui.screens

import com.galtedex.app.data.network.model.ShareFile

internal class XunleiMoveSheetItemContentType(
    private val contentType: (ShareFile) -> Any?,
    private val items: List<ShareFile>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
