/*
 * Adapts a per-file key function to the index-based key form that lazy list items take, by looking
 * up items.
 */
package com.galtedex.app.ui.screens

import com.galtedex.app.data.network.model.ShareFile

internal class XunleiMoveSheetItemKey(
    private val key: (ShareFile) -> Any,
    private val items: List<ShareFile>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
